/*
 * WorkManager worker that hands its run to the application container's syncScheduler. It requires
 * the application to be a TrackerApplication.
 */
package com.elvidor.satellite_location_tracker.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.elvidor.satellite_location_tracker.TrackerApplication

class PointUploadWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
  override suspend fun doWork(): ListenableWorker.Result {
    (applicationContext as TrackerApplication).container.syncScheduler.runScheduled()
    // Success is returned whenever runScheduled returns normally, so WorkManager never retries
    // this work itself.
    return ListenableWorker.Result.success()
  }
}
