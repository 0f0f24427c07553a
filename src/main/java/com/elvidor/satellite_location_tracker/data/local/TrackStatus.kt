/*
 * Lifecycle states of a track; new TrackEntity rows default to DRAFT.
 */
package com.elvidor.satellite_location_tracker.data.local

enum class TrackStatus {
    DRAFT,
    ACTIVE,
    STOPPED,
}
