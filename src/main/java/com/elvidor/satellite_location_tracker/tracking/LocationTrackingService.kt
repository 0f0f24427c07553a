/*
 * Runs location capture as a foreground service. onCreate posts an ongoing notification and enters
 * the foreground. onStartCommand then either stops tracking or checks the fine-location permission
 * and hands off to a lazily built subscription manager. For the active track, the manager
 * schedules the upload cadence and subscribes to regular fixes at the track's capture interval.
 * Each fix passes through a retry manager that filters by accuracy and can fall back to
 * high-accuracy retries. Accepted fixes are saved on a shared IO scope, which onDestroy cancels
 * after the manager.
 */
package com.elvidor.satellite_location_tracker.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.elvidor.satellite_location_tracker.MainActivity
import com.elvidor.satellite_location_tracker.R
import com.elvidor.satellite_location_tracker.TrackerApplication
import com.elvidor.satellite_location_tracker.data.LocationQualityPolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LocationTrackingService : Service() {

    /**
     * SupervisorJob keeps one failed save or load coroutine from cancelling the others; every
     * coroutine here, including the managers' own, lives in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on first access, so the application container is only read once the service is
     * attached.
     */
    private val subscriptionManager by lazy {
        val container = (application as TrackerApplication).container
        LocationSubscriptionManager(
            scope = scope,
            loadConfiguration = { container.database.trackerDao().activeTrack() },
            createSubscription = { activeTrack ->
            Log.i(
                TAG,
                "Subscribing to ${activeTrack.captureIntervalSeconds}-second captures and " +
                    "${activeTrack.uploadIntervalMinutes}-minute uploads",
            )
            container.syncScheduler.scheduleCadence(activeTrack.uploadIntervalMinutes)
            val locationSource = container.createLocationSource()
            val retryManager = LocationRetryManager<Location>(
                scope = scope,
                isAcceptable = { candidate ->
                    val accepted = LocationQualityPolicy.acceptsHorizontalAccuracy(
                        if (candidate.hasAccuracy()) candidate.accuracy else null,
                    )
                    if (!accepted) {
                        // The accept or reject decision comes from LocationQualityPolicy, which
                        // gets null when the fix carries no accuracy; this message does not check
                        // any threshold itself.
                        Log.w(TAG, "Discarding location fix with accuracy worse than 100 meters")
                    }
                    accepted
                },
                createRetrySubscription = { onLocation ->
                    Log.i(TAG, "Starting 15-second high-accuracy retries for up to 2 minutes")
                    locationSource.subscribeToHighAccuracyRetries(onLocation)
                },
                onAccepted = { location ->
                    Log.d(TAG, "Accepted location callback capturedAtMillis=${location.time}")
                    scope.launch {
                        // The track is read again at save time rather than reusing the one
                        // captured at subscription. A fix that arrives after the track ended is
                        // therefore dropped.
                        val track = container.database.trackerDao().activeTrack()
                        if (track == null) {
                            Log.w(TAG, "Discarding callback because no track is active")
                            return@launch
                        }
                        // The returned flag is only logged; false is not treated as an error.
                        val isNewLocation = container.trackRepository.saveLocation(
                            trackId = track.localId,
                            capturedAtMillis = location.time,
                            latitude = location.latitude,
                            longitude = location.longitude,
                            altitudeMeters = if (location.hasAltitude()) location.altitude else null,
                            accuracyMeters = if (location.hasAccuracy()) location.accuracy else null,
                        )
                        Log.d(
                            TAG,
                            "Location persisted=$isNewLocation capturedAtMillis=${location.time}",
                        )
                    }
                },
            )
            val regularSubscription = locationSource.subscribe(
                intervalSeconds = activeTrack.captureIntervalSeconds,
            ) { location ->
                Log.d(TAG, "Regular location callback capturedAtMillis=${location.time}")
                // Regular fixes are not saved directly; the retry manager decides whether each one
                // reaches onAccepted or triggers retries.
                retryManager.onRegularFix(location)
            }
            object : LocationSubscription {
                /**
                 * This combined handle is what the subscription manager holds. Cancelling it stops
                 * any running retries as well as the regular updates.
                 */
                override fun cancel() {
                    retryManager.cancel()
                    regularSubscription.cancel()
                }
            }
            },
            onConfigurationUnavailable = {
                Log.w(TAG, "No active track found; stopping service")
                stopSelf()
            },
        )
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
        // notification opens MainActivity.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.tracking_notification_title))
            .setContentText(getString(R.string.tracking_notification_text))
            .setOngoing(true)
            .setContentIntent(openApp)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        // Entering the foreground in onCreate covers every start path, including sticky restarts
        // that arrive with a null intent.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android Q and later, a foreground service must declare the location type to
                // receive location updates; earlier versions take no type.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            },
        )
        Log.i(TAG, "Foreground location service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is what the system delivers when it recreates a sticky service, hence the
        // "restart" label.
        Log.i(TAG, "Service start: action=${intent?.action ?: "restart"}, flags=$flags, startId=$startId")
        return when (intent?.action) {
            ACTION_STOP -> {
                subscriptionManager.cancel()
                stopSelf()
                START_NOT_STICKY
            }
            else -> {
                // Only ACTION_RECOVER passes true; sticky restarts and any other action pass false
                // and leave the choice to the manager.
                beginLocationUpdates(replaceExisting = intent?.action == ACTION_RECOVER)
                // START_STICKY asks the system to recreate the service if it is killed. The later
                // start arrives with a null intent and resumes tracking.
                START_STICKY
            }
        }
    }

    private fun beginLocationUpdates(replaceExisting: Boolean) {
        val hasPermission = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Without fine location, no subscription is attempted; stopSelf leads to onDestroy, which
        // still cancels the manager and scope.
        if (!hasPermission) {
            Log.e(TAG, "Fine location permission missing; stopping service")
            stopSelf()
            return
        }
        subscriptionManager.start(replaceExisting = replaceExisting)
    }

    override fun onDestroy() {
        Log.i(TAG, "Foreground location service destroyed")
        subscriptionManager.cancel()
        // The manager is cancelled before the scope so its location subscriptions are removed.
        // Cancelling the scope then abandons pending saves and loads.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Binding is not supported; clients control the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Re-creating an existing channel ID keeps the user's settings, so calling this on every
     * onCreate is harmless. Low importance keeps the ongoing notification silent.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.tracking_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        /**
         * Public so callers can build start intents that stop tracking or force the subscription
         * to be rebuilt.
         */
        const val ACTION_STOP = "com.elvidor.satellite_location_tracker.STOP_TRACKING"
        const val ACTION_RECOVER = "com.elvidor.satellite_location_tracker.RECOVER_TRACKING"
        private const val TAG = "LocationTrackingService"
        private const val CHANNEL_ID = "active_tracking"
        private const val NOTIFICATION_ID = 1
    }
}
