package com.elvidor.satellite_location_tracker.data

object LocationQualityPolicy {
    /**
     * Inclusive limit: exactly 100 m is accepted.
     */
    const val MAX_HORIZONTAL_ACCURACY_METERS = 100f
    /**
     * The same limit in decimeters: 100 m × 10 = 1,000.
     */
    const val MAX_HORIZONTAL_ACCURACY_DECIMETERS = 1_000

    // Missing, non-finite or negative accuracy values are not rejected.
    fun acceptsHorizontalAccuracy(accuracyMeters: Float?): Boolean =
        accuracyMeters == null || !accuracyMeters.isFinite() || accuracyMeters < 0f ||
            accuracyMeters <= MAX_HORIZONTAL_ACCURACY_METERS
}
