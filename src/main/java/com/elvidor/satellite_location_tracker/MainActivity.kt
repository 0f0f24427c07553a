/*
 * Hosts the Compose UI, feeding view-model state and app settings into TrackerApp and turning its
 * callbacks into tracking, history and share actions. Tracking starts only after a permission
 * check, then runs in LocationTrackingService, which is started, recovered or stopped through
 * intents. Each time the activity becomes visible, ActiveTrackingRecovery runs in a coroutine
 * using lambdas for local tracking state, precise location, visibility and a recovery start.
 * onStart sets the visibility flag before launching that job, and onStop clears the flag and
 * cancels it.
 */
package com.elvidor.satellite_location_tracker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.elvidor.satellite_location_tracker.tracking.ActiveTrackingRecovery
import com.elvidor.satellite_location_tracker.tracking.LocationTrackingService
import com.elvidor.satellite_location_tracker.ui.HistoryViewModel
import com.elvidor.satellite_location_tracker.ui.TrackerApp
import com.elvidor.satellite_location_tracker.ui.TrackerViewModelFactory
import com.elvidor.satellite_location_tracker.ui.TrackingViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Read by the recovery lambda, so recovery can tell whether the activity is still visible
     * before it starts a foreground service.
     */
    private var isActivityVisible = false
    private var trackingRecoveryJob: Job? = null

    /**
     * Lazy so the application cast runs on first use, after the activity is attached, and both
     * view models share one factory.
     */
    private val factory by lazy {
        TrackerViewModelFactory((application as TrackerApplication).container)
    }
    private val trackingViewModel: TrackingViewModel by viewModels { factory }
    private val historyViewModel: HistoryViewModel by viewModels { factory }
    private val activeTrackingRecovery by lazy {
        ActiveTrackingRecovery(
            { trackingViewModel.hasLocalActiveTracking() },
            ::hasPreciseLocation,
            { isActivityVisible },
            ::recoverTrackingService,
        )
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts.
     */
    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (
            grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            startTracking()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val trackingState by trackingViewModel.state.collectAsState()
            val historyState by historyViewModel.state.collectAsState()
            val settings = (application as TrackerApplication).container.appSettings
            val detailedDiagnostics by settings.detailedDiagnostics.collectAsState()
            val baseUrl by settings.baseUrl.collectAsState()
            TrackerApp(
                trackingState,
                historyState,
                trackingViewModel::setCaptureInterval,
                trackingViewModel::setUploadInterval,
                ::requestLocationAndStart,
                { trackingViewModel.stop(::stopTrackingService) },
                { name -> trackingViewModel.createNew(name) },
                historyViewModel::rename,
                trackingViewModel::retryNow,
                historyViewModel::select,
                historyViewModel::delete,
                { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
                ::shareViewer,
                ::hasPreciseLocation,
                detailedDiagnostics,
                settings::setDetailedDiagnostics,
                baseUrl,
                settings::setBaseUrl,
            )
        }
    }

    /**
     * Cancelling any earlier job first keeps at most one recovery running per visible period.
     */
    override fun onStart() {
        super.onStart()
        isActivityVisible = true
        trackingRecoveryJob?.cancel()
        trackingRecoveryJob = lifecycleScope.launch { activeTrackingRecovery.recover() }
        (application as TrackerApplication).container.requestRoutineSync()
    }

    /**
     * The flag is cleared and the job cancelled before super.onStop so recovery stops as the
     * activity leaves view.
     */
    override fun onStop() {
        isActivityVisible = false
        trackingRecoveryJob?.cancel()
        trackingRecoveryJob = null
        super.onStop()
    }

    /**
     * Example: on Android 13 or later with fine location held but notifications denied, only
     * POST_NOTIFICATIONS is requested, and the callback then finds fine location through
     * checkSelfPermission.
     */
    private fun requestLocationAndStart() {
        val hasFine = hasPreciseLocation()
        val missingNotification =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        if (hasFine && !missingNotification) {
            startTracking()
            return
        }
        val permissions =
            buildList {
                if (!hasFine) {
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                    // Coarse is requested alongside fine, but a coarse-only grant does not start
                    // tracking because the callback needs fine location.
                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                if (missingNotification) add(Manifest.permission.POST_NOTIFICATIONS)
            }
        permissionRequest.launch(permissions.toTypedArray())
    }

    /**
     * The service start and immediate sync are handed to trackingViewModel.start as a block, so
     * the view model decides when they run.
     */
    private fun startTracking() {
        trackingViewModel.start {
            startTrackingService()
            (application as TrackerApplication).container.requestImmediateSync()
        }
    }

    private fun startTrackingService() {
        ContextCompat.startForegroundService(this, Intent(this, LocationTrackingService::class.java))
    }

    /**
     * ACTION_RECOVER lets the service tell a recovery start from a user-initiated one.
     */
    private fun recoverTrackingService() {
        ContextCompat.startForegroundService(
            this,
            Intent(this, LocationTrackingService::class.java)
                .setAction(LocationTrackingService.ACTION_RECOVER),
        )
    }

    /**
     * Passed to trackingViewModel.stop as its callback, so the stop intent and sync run when the
     * view model calls it.
     */
    private fun stopTrackingService() {
        startService(
            Intent(this, LocationTrackingService::class.java)
                .setAction(LocationTrackingService.ACTION_STOP),
        )
        (application as TrackerApplication).container.requestImmediateSync()
    }

    /**
     * Only ACCESS_FINE_LOCATION counts, so a coarse-only grant returns false.
     */
    private fun hasPreciseLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun shareViewer(url: String) {
        val share =
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
        startActivity(Intent.createChooser(share, "Private shared track"))
    }
}
