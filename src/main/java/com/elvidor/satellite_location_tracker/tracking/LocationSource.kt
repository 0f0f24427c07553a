/*
 * Declares the two ways of subscribing to locations and builds the request policies for them.
 */
package com.elvidor.satellite_location_tracker.tracking

import android.location.Location

interface LocationSource {
    fun subscribe(
        intervalSeconds: Int,
        onLocation: (Location) -> Unit
    ): LocationSubscription

    fun subscribeToHighAccuracyRetries(
        onLocation: (Location) -> Unit
    ): LocationSubscription
}

internal fun locationRequestPolicy(intervalSeconds: Int): LocationRequestPolicy {
    // Intervals outside 30 to 3,600 seconds throw IllegalArgumentException; 60 yields 60_000 ms
    // for both interval and minimum interval, with no batching delay.
    require(intervalSeconds in 30..3_600)
    val intervalMillis = intervalSeconds * 1_000L
    return LocationRequestPolicy(
        intervalMillis = intervalMillis,
        minUpdateIntervalMillis = intervalMillis,
        maxUpdateDelayMillis = 0L,
        waitForAccurateLocation = false,
        maxUpdateAgeMillis = null,
        durationMillis = null
    )
}

internal fun highAccuracyRetryRequestPolicy(): LocationRequestPolicy {
    val retryIntervalMillis = LocationRetryManager.RETRY_INTERVAL_MILLIS
    // Asks every 15 s for fresh, accurate fixes only, and the request ends itself after the 120 s
    // retry window.
    return LocationRequestPolicy(
        intervalMillis = retryIntervalMillis,
        minUpdateIntervalMillis = retryIntervalMillis,
        maxUpdateDelayMillis = 0L,
        waitForAccurateLocation = true,
        maxUpdateAgeMillis = 0L,
        durationMillis = LocationRetryManager.RETRY_WINDOW_MILLIS
    )
}
