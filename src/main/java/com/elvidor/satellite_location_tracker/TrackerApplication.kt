/*
 * Application entry point that creates the AppContainer and then starts background setup on its
 * own IO scope, while it registers network listeners at once.
 */
package com.elvidor.satellite_location_tracker

import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TrackerApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    /** WorkManager initialises itself on demand from this, when AppContainer first asks for it. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)

        val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Draft creation, scheduler initialisation and the routine sync run in this order within
        // one coroutine, but the routine sync is itself launched, so this coroutine does not wait
        // for it.
        applicationScope.launch {
            container.trackRepository.ensureDraft()
            container.syncScheduler.initialize()
            container.requestRoutineSync()
        }
        // These listeners are registered before the launched setup above is sure to have finished.
        container.networkState.registerChanges {
            container.requestNetworkRestoredSync()
        }
        container.networkState.registerDefaultNetworkActiveListener {
            container.requestDefaultNetworkActiveSync()
        }
    }
}
