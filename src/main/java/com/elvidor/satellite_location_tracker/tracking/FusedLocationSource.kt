/*
 * Turns a LocationRequestPolicy into a high-accuracy fused location request and forwards each
 * delivered Location to the caller's callback on the main looper. Both public subscribe methods
 * only choose the policy, either a regular interval one or the short retry one, and then share the
 * private builder. The returned LocationSubscription holds the callback, so cancel removes exactly
 * the updates that this subscribe call registered.
 */
package com.elvidor.satellite_location_tracker.tracking

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/** LocationSource backed by Google Play Services FusedLocationProviderClient. */
class FusedLocationSource(context: Context) : LocationSource {
    private val client = LocationServices.getFusedLocationProviderClient(context)

    @SuppressLint("MissingPermission")
    override fun subscribe(
        intervalSeconds: Int,
        onLocation: (Location) -> Unit
    ): LocationSubscription = subscribe(locationRequestPolicy(intervalSeconds), onLocation)

    @SuppressLint("MissingPermission")
    override fun subscribeToHighAccuracyRetries(
        onLocation: (Location) -> Unit
    ): LocationSubscription = subscribe(highAccuracyRetryRequestPolicy(), onLocation)

    @SuppressLint("MissingPermission")
    private fun subscribe(
        policy: LocationRequestPolicy,
        onLocation: (Location) -> Unit
    ): LocationSubscription {
        // Priority is always high accuracy; only timing, accuracy waiting, age and duration vary
        // by policy.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, policy.intervalMillis)
            .setMinUpdateIntervalMillis(policy.minUpdateIntervalMillis)
            .setMaxUpdateDelayMillis(policy.maxUpdateDelayMillis)
            .setWaitForAccurateLocation(policy.waitForAccurateLocation)
            .apply {
                // Null fields leave the builder's defaults in place, so the regular policy sets no
                // age or duration limit.
                policy.maxUpdateAgeMillis?.let(::setMaxUpdateAgeMillis)
                policy.durationMillis?.let(::setDurationMillis)
            }
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                Log.d(TAG, "Received ${result.locations.size} location update(s)")
                // One result can batch several fixes; each is passed on in order.
                result.locations.forEach(onLocation)
            }
        }

        // Registration is asynchronous: a failure is only logged, and the subscription is returned
        // even if no updates will arrive.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnSuccessListener {
                Log.i(TAG, "Location updates registered at ${policy.intervalMillis} ms")
            }
            .addOnFailureListener { error ->
                Log.e(TAG, "Unable to register location updates", error)
            }

        return object : LocationSubscription {
            override fun cancel() {
                client.removeLocationUpdates(callback)
                Log.i(TAG, "Location updates removed")
            }
        }
    }

    private companion object {
        const val TAG = "FusedLocationSource"
    }
}
