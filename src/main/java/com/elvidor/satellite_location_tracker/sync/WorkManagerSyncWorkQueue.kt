/*
 * Backs the sync queue with WorkManager: each enqueue builds a one-time PointUploadWorker request
 * that needs a connected network and starts after the delay left until the deadline.
 */
package com.elvidor.satellite_location_tracker.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.Clock
import java.util.concurrent.TimeUnit

internal class WorkManagerSyncWorkQueue(
    context: Context,
    private val clock: Clock = Clock.systemUTC(),
) : SyncWorkQueue {
    private val workManager = WorkManager.getInstance(context)

    override fun enqueue(deadlineEpochMillis: Long, mode: SyncEnqueueMode) {
        val delayMillis = delayUntil(deadlineEpochMillis, clock.millis())
        val request = OneTimeWorkRequest.Builder(PointUploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .build()
        // Every request goes to the same unique work name, and mode chooses the policy applied to
        // work already queued under it.
        workManager.enqueueUniqueWork(WORK_NAME, existingWorkPolicy(mode), request)
    }

    private companion object {
        const val WORK_NAME = "persisted-location-sync"
    }
}
