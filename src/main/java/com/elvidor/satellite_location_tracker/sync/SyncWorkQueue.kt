/*
 * Schedules a sync run for a deadline, with a mode choosing how it is enqueued.
 */
package com.elvidor.satellite_location_tracker.sync

internal interface SyncWorkQueue {
    fun enqueue(
        deadlineEpochMillis: Long,
        mode: SyncEnqueueMode,
    )
}
