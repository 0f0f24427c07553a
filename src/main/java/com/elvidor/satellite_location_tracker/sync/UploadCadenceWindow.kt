/*
 * Pair of epoch-millisecond deadlines for one upload, the soft one first.
 */
package com.elvidor.satellite_location_tracker.sync

data class UploadCadenceWindow(
    val softDeadlineEpochMillis: Long,
    val hardDeadlineEpochMillis: Long,
)
