/*
 * Holds the timing and accuracy settings that FusedLocationSource copies into a LocationRequest;
 * null fields stay unset.
 */
package com.elvidor.satellite_location_tracker.tracking

internal data class LocationRequestPolicy(
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val maxUpdateDelayMillis: Long,
    val waitForAccurateLocation: Boolean,
    val maxUpdateAgeMillis: Long?,
    val durationMillis: Long?
)
