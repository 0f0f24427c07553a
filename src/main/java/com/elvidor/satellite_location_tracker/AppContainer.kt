/*
 * Builds the app's shared objects once and wires them together: the database, settings and network
 * state feed one HTTP API, which the repository and the sync coordinator share, and the scheduler
 * combines that coordinator with the network state, a work queue and a timer. Every sync request
 * is started on one long-lived IO scope, so callers return at once. Only network-triggered
 * requests, and the timer that reuses that path, have their exceptions swallowed.
 */
package com.elvidor.satellite_location_tracker

import android.app.Application
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.elvidor.satellite_location_tracker.data.AppSettings
import com.elvidor.satellite_location_tracker.data.TrackRepository
import com.elvidor.satellite_location_tracker.data.local.TrackerDatabase
import com.elvidor.satellite_location_tracker.data.remote.BaseUrlProvider
import com.elvidor.satellite_location_tracker.data.remote.OkHttpTrackingApi
import com.elvidor.satellite_location_tracker.sync.AndroidNetworkState
import com.elvidor.satellite_location_tracker.sync.CoroutineOpportunisticSyncTimer
import com.elvidor.satellite_location_tracker.sync.SyncCoordinator
import com.elvidor.satellite_location_tracker.sync.SyncScheduler
import com.elvidor.satellite_location_tracker.sync.WorkManagerSyncWorkQueue
import com.elvidor.satellite_location_tracker.tracking.FusedLocationSource
import com.elvidor.satellite_location_tracker.tracking.LocationSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppContainer(private val application: Application) {
    /**
     * SupervisorJob keeps one failed request from cancelling the scope, so later requests can
     * still launch.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val database: TrackerDatabase = TrackerDatabase.create(application)
    val appSettings = AppSettings(application)
    val networkState = AndroidNetworkState(application)

    /**
     * The base URL is read from settings each time the provider is called, not captured once, so a
     * changed setting takes effect without rebuilding the API.
     */
    private val api = OkHttpTrackingApi(
        baseUrlProvider = BaseUrlProvider { appSettings.baseUrl.value },
        client = OkHttpTrackingApi.defaultClient(),
        moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build(),
    )

    val trackRepository = TrackRepository(
        dao = database.trackerDao(),
        api = api,
    )

    val syncCoordinator = SyncCoordinator(
        dao = database.trackerDao(),
        api = api,
        network = networkState,
    )

    /**
     * The timer fires through the default-network-active path, so its failures are ignored like
     * other network-triggered syncs.
     */
    private val opportunisticSyncTimer = CoroutineOpportunisticSyncTimer(applicationScope) {
        requestDefaultNetworkActiveSync()
    }

    val syncScheduler = SyncScheduler(
        dao = database.trackerDao(),
        coordinator = syncCoordinator,
        network = networkState,
        workQueue = WorkManagerSyncWorkQueue(application),
        opportunisticTimer = opportunisticSyncTimer,
    )

    /**
     * Each call returns a new source, not a cached one.
     */
    fun createLocationSource(): LocationSource = FusedLocationSource(application)

    fun requestImmediateSync() {
        applicationScope.launch {
            syncScheduler.triggerImmediate()
        }
    }

    fun requestRoutineSync() {
        applicationScope.launch {
            syncScheduler.triggerRoutine()
        }
    }

    fun requestNetworkRestoredSync() {
        launchNetworkCallback {
            syncScheduler.triggerNetworkRestored()
        }
    }

    fun requestDefaultNetworkActiveSync() {
        launchNetworkCallback {
            syncScheduler.triggerDefaultNetworkActive()
        }
    }

    /**
     * Catching here stops a failed network-triggered sync from escaping the coroutine.
     */
    private fun launchNetworkCallback(block: suspend () -> Unit) {
        applicationScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Network-triggered syncs are best-effort; failures are ignored.
            }
        }
    }
}
