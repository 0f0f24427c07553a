package com.elvidor.satellite_location_tracker.data.remote

/**
 * Body of a rename: the track's new name, already checked against the track-name rules.
 */
data class RenameTrackRequest(
    val name: String,
)
