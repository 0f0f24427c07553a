/*
 * Declares the network facts that sync code reads, and converts NetworkCapabilities into a
 * NetworkSnapshot gated on the given SDK level.
 */
package com.elvidor.satellite_location_tracker.sync

import android.net.NetworkCapabilities
import android.os.Build

interface NetworkState {
  val connected: Boolean
  val bandwidthConstrained: Boolean
  val satellite: Boolean get() = false
  val defaultNetworkActive: Boolean get() = false
}

/**
 * Satellite stays false below VANILLA_ICE_CREAM, whatever the transport.
 */
fun NetworkCapabilities.networkSnapshot(sdk: Int) = NetworkSnapshot(
  connected = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
  satellite = sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
    hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE),
  // 37: capability marking a network as not bandwidth constrained (API 36+)
  constrained = if (sdk >= 36) {
    !hasCapability(37)
  } else {
    // Null marks the constraint as unknown, not as unconstrained.
    null
  },
)
