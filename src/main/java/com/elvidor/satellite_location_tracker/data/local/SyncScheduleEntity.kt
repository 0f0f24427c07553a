/*
 * Room row holding the sync retry state, which is the attempt count, the next attempt time, the
 * source of that time, and an in-flight flag.
 */
package com.elvidor.satellite_location_tracker.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_schedule")
data class SyncScheduleEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    val retryAttempt: Int = 0,
    val nextAttemptAtEpochMillis: Long? = null,
    val retrySource: RetrySource? = null,
    val inFlight: Boolean = false,
) {
    companion object {
        /**
         * Rows built with the default id all share key 1.
         */
        const val SINGLETON_ID = 1
    }
}
