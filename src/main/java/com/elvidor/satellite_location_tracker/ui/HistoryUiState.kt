package com.elvidor.satellite_location_tracker.ui

import com.elvidor.satellite_location_tracker.data.local.TrackSummary

/** UI state for the saved track history screen's delete flow. */
data class HistoryUiState(
    val tracks: List<TrackSummary> = emptyList(),
    val deletingTrackId: String? = null,
    val message: String? = null,
    /** Optional diagnostic detail shown alongside the message. */
    val diagnostic: String? = null,
)
