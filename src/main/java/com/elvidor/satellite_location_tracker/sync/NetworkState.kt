package com.elvidor.satellite_location_tracker.sync

interface NetworkState {
  val connected: Boolean
  val bandwidthConstrained: Boolean
  /**
   * Defaults to false for implementations that cannot detect satellite links or network activity.
   */
  val satellite: Boolean get() = false
  val defaultNetworkActive: Boolean get() = false
}
