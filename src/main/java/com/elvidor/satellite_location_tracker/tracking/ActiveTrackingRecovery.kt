/*
 * Restarts the tracking service when a track is active, provided hasPreciseLocation and
 * isActivityVisible both return true.
 */
package com.elvidor.satellite_location_tracker.tracking

internal class ActiveTrackingRecovery(
    private val hasActiveTrack: suspend () -> Boolean,
    private val hasPreciseLocation: () -> Boolean,
    private val isActivityVisible: () -> Boolean,
    private val recoverTrackingService: () -> Unit
) {
    suspend fun recover() {
        if (!canStartService()) return

        val hasTrack = hasActiveTrack()
        // Checked again since both conditions can change while hasActiveTrack suspends.
        if (hasTrack && canStartService()) {
            recoverTrackingService()
        }
    }

    private fun canStartService() = hasPreciseLocation() && isActivityVisible()
}
