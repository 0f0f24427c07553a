/*
 * Outcomes a track deletion can report. Only Failed carries data: whether a retry may help, and a
 * diagnostic.
 */
package com.elvidor.satellite_location_tracker.data

sealed interface TrackDeletionResult {
    data object Deleted : TrackDeletionResult
    data object ActiveTrack : TrackDeletionResult
    data object InProgress : TrackDeletionResult
    data class Failed(val retryable: Boolean, val diagnostic: String) : TrackDeletionResult
}
