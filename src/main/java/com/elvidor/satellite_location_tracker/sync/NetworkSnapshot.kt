/*
 * Immutable network state with a display label built from the satellite and constrained flags.
 */
package com.elvidor.satellite_location_tracker.sync

data class NetworkSnapshot(
  val connected: Boolean = false,
  val satellite: Boolean = false,
  val constrained: Boolean? = null,
) {
  /**
   * Null when neither flag applies.
   */
  val label: String?
    get() = when {
      satellite && constrained == true -> "Satellite / Constrained"
      satellite -> "Satellite"
      constrained == true -> "Constrained"
      else -> null
    }
}
