/*
 * The three results a sync run can report: done, retry after a delay with its source, or a
 * permanent failure with a message.
 */
package com.elvidor.satellite_location_tracker.sync

import com.elvidor.satellite_location_tracker.data.local.RetrySource

internal sealed interface SyncOutcome {
    data object Complete : SyncOutcome
    data class Retry(
        val delayMillis: Long,
        val source: RetrySource,
    ) : SyncOutcome

    data class PermanentFailure(val message: String) : SyncOutcome
}
