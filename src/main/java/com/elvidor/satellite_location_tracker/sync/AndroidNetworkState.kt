/*
 * Tracks the device's active network as a StateFlow of NetworkSnapshot and exposes it through the
 * NetworkState interface. The snapshot is read once at construction and read again on every
 * callback registered by registerChanges. onRestored fires only when the snapshot goes from
 * disconnected to connected. Bandwidth constraint also counts satellite transport as constrained,
 * even when the platform reports no constraint.
 */
package com.elvidor.satellite_location_tracker.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AndroidNetworkState(context: Context) : NetworkState {
  private val manager = context.getSystemService(ConnectivityManager::class.java)
  /**
   * manager is declared first because readActiveSnapshot needs it during construction, so
   * connected reflects the active network before any callback exists.
   */
  private val _snapshot = MutableStateFlow(readActiveSnapshot())

  val snapshot: StateFlow<NetworkSnapshot> = _snapshot
  override val connected: Boolean
    get() = snapshot.value.connected
  override val bandwidthConstrained: Boolean
    get() = snapshot.value.constrained == true || snapshot.value.satellite
  override val satellite: Boolean
    get() = snapshot.value.satellite
  override val defaultNetworkActive: Boolean
    get() = try { manager.isDefaultNetworkActive } catch (_: RuntimeException) { false }
  private var defaultNetworkActiveListener: ConnectivityManager.OnNetworkActiveListener? = null

  fun registerChanges(onRestored: () -> Unit): ConnectivityManager.NetworkCallback {
    // On API 36+ capability 37 is removed from the request, so networks lacking it still match.
    val request = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .also { builder ->
        if (Build.VERSION.SDK_INT >= 36) {
          // 37: capability marking a network as not bandwidth constrained (API 36+)
          builder.removeCapability(37)
        }
      }
      .build()
    // Each callback ignores which network changed and re-reads the active one; the caller must
    // keep the returned callback to unregister it.
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) = refresh(onRestored)
      override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
      ) = refresh(onRestored)
      override fun onLost(network: Network) = refresh(onRestored)
    }
    manager.registerNetworkCallback(request, callback)
    return callback
  }

  @Synchronized
  fun registerDefaultNetworkActiveListener(onActive: () -> Unit) {
    // Only the first successful registration is kept; if adding fails the field stays null, so a
    // later call can try again.
    if (defaultNetworkActiveListener != null) return
    val listener = ConnectivityManager.OnNetworkActiveListener {
      // Exceptions from onActive are swallowed so they never escape the platform callback.
      try { onActive() } catch (_: Exception) {}
    }
    try {
      manager.addDefaultNetworkActiveListener(listener)
      defaultNetworkActiveListener = listener
    } catch (_: RuntimeException) {}
  }

  private fun refresh(onRestored: () -> Unit) {
    // previous is captured before overwriting so onRestored fires only on a false-to-true change,
    // not on capability updates while connected.
    val previous = snapshot.value
    val current = readActiveSnapshot()
    _snapshot.value = current
    if (!previous.connected && current.connected) onRestored()
  }

  private fun readActiveSnapshot(): NetworkSnapshot {
    // No active network or no capabilities yields the default snapshot: disconnected, not
    // satellite, constraint unknown.
    val network = manager.activeNetwork ?: return NetworkSnapshot()
    val capabilities = manager.getNetworkCapabilities(network) ?: return NetworkSnapshot()
    return capabilities.networkSnapshot(Build.VERSION.SDK_INT)
  }
}
