/*
 * Request stages, each with a readable name for display.
 */
package com.elvidor.satellite_location_tracker.sync

enum class RequestPhase(val displayName: String) {
  TRACK_SETUP("Track setup"),
  LOCATION_UPDATE("Location update"),
}
