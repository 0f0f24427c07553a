/*
 * Stand-in for Google Play services' fused location provider. The provider runs on a device, not
 * under Robolectric, so every Robolectric run (see src/test/resources/robolectric.properties) gets
 * this shadow of LocationServices. Its client hands the fixes of Android's LocationManager (GPS
 * provider, at the request's interval), which Robolectric's ShadowLocationManager lets a run or a
 * test feed, to each LocationCallback as a LocationResult. Only the calls the app makes exist.
 */
package stubs

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(LocationManager::class.java)
            val listeners = mutableMapOf<LocationCallback, LocationListener>()
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { proxy, method, args ->
                when {
                    method.name == "requestLocationUpdates" && args[1] is LocationCallback -> {
                        val request = args[0] as LocationRequest
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners.put(callback, listener)?.let(manager::removeUpdates)
                        manager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, args[2] as Looper,
                        )
                        Tasks.forResult(null)
                    }
                    method.name == "removeLocationUpdates" && args[0] is LocationCallback -> {
                        listeners.remove(args[0])?.let(manager::removeUpdates)
                        Tasks.forResult(null)
                    }
                    method.name == "hashCode" -> System.identityHashCode(proxy)
                    method.name == "equals" -> proxy === args[0]
                    method.name == "toString" -> "FusedLocationProviderClient stand-in"
                    else -> throw UnsupportedOperationException("${method.name} is not part of the stand-in")
                }
            } as FusedLocationProviderClient
        }
    }
}
