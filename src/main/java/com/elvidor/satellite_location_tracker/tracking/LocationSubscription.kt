package com.elvidor.satellite_location_tracker.tracking

/**
 * Owns a cancellable source of location updates.
 */
fun interface LocationSubscription {
    /**
     * Called on replacement or cancel, and on a result whose request became stale.
     */
    fun cancel()
}
