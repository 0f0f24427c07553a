@file:JvmName("SyncIssueKt")

package com.elvidor.satellite_location_tracker.sync

import java.util.concurrent.TimeUnit

/**
 * Null input gives null. An undecodable value still yields the headline but no details.
 */
internal fun syncIssueText(
    encoded: String?,
    permanentFailure: Boolean,
    detailed: Boolean,
): String? {
    if (encoded == null) return null
    val issue = SyncIssue.decode(encoded)
    val headline = "Server rejected update".takeIf { issue?.permanent == true || permanentFailure }
        ?: "Retry scheduled"
    if (!detailed || issue == null) return headline

    val details = buildList {
        add("Phase: ${issue.phase.displayName}")
        issue.statusCode?.let { add("HTTP $it") }
        issue.retryDelayMillis?.let {
            // toSeconds truncates, and sub-second delays show as 1s: 500 ms gives "1s" and 2500 ms
            // gives "2s".
            val seconds = TimeUnit.MILLISECONDS.toSeconds(it).coerceAtLeast(1L)
            add("Retry in ${seconds}s")
        }
        issue.exceptionCategory?.let { add("Exception: $it") }
    }
    return "$headline. ${details.joinToString(" · ")}"
}
