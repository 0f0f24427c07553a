/*
 * Timer given a deadline in epoch millis or null; NONE ignores every call.
 */
package com.elvidor.satellite_location_tracker.sync

fun interface OpportunisticSyncTimer {
  fun replace(deadlineEpochMillis: Long?)

  companion object {
    val NONE = OpportunisticSyncTimer {}
  }
}
