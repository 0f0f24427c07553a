/*
 * Holds the tracking screen's state as an immutable value and recomputes, on every read, which
 * actions are enabled and which status text to show. Interval inputs stay as raw strings and are
 * checked only when read, so invalid text disables starting instead of failing.
 */
package com.elvidor.satellite_location_tracker.ui

import com.elvidor.satellite_location_tracker.data.local.RetrySource
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackSummary
import com.elvidor.satellite_location_tracker.sync.NetworkSnapshot

data class TrackingUiState(
    val track: TrackSummary? = null,
    val captureIntervalInput: String = "30",
    val uploadIntervalInput: String = "5",
    val starting: Boolean = false,
    val message: String? = null,
    val network: NetworkSnapshot = NetworkSnapshot(),
    val retryAttempt: Int = 0,
    val nextAttemptAtEpochMillis: Long? = null,
    val retrySource: RetrySource? = null,
    val syncInFlight: Boolean = false,
) {
    /**
     * Yields null for non-numeric or out-of-range text: "20" gives null, "30" gives 30.
     */
    val captureInterval: Int? get() = captureIntervalInput.toIntOrNull()?.takeIf { it in 30..3600 }
    val uploadInterval: Int? get() = uploadIntervalInput.toIntOrNull()?.takeIf { it in 1..60 }
    /**
     * Starting needs an existing track that is not active, both intervals valid, and no start
     * already underway.
     */
    val canStart: Boolean
        get() = track != null &&
            track.status != TrackStatus.ACTIVE &&
            captureInterval != null &&
            uploadInterval != null &&
            !starting
    val canStop: Boolean get() = track?.status == TrackStatus.ACTIVE
    val canCreateNew: Boolean get() = track != null && track.status != TrackStatus.ACTIVE && !starting
    val canRename: Boolean get() = track != null && track.status != TrackStatus.ACTIVE && !starting
    /**
     * Manual retry is offered only while connected, with no sync running, and while waiting on
     * local backoff.
     */
    val canRetryNow: Boolean get() = network.connected && !syncInFlight && retrySource == RetrySource.LOCAL_BACKOFF
    val statusLabel: String
        get() = when {
            starting -> "Starting"
            track == null -> "New"
            track.serverTrackId != null && track.status == TrackStatus.DRAFT -> "Prepared"
            track.serverCreationRequested -> "Waiting for server"
            track.status == TrackStatus.DRAFT -> "New"
            track.status == TrackStatus.ACTIVE && track.serverTrackId == null -> "Waiting for server"
            track.status == TrackStatus.ACTIVE && track.unsentCount > 0 -> "Waiting to sync"
            track.status == TrackStatus.ACTIVE -> "Tracking"
            track.unsentCount > 0 -> "Waiting to sync"
            else -> "Stopped"
        }
}
