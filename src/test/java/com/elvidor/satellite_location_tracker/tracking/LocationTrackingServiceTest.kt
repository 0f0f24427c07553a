/*
 * Robolectric tests for LocationTrackingService. Each test grants fine location, enables the GPS
 * provider and waits for the DAO's selected draft track, then starts the service through a
 * ServiceController, feeds fake GPS fixes through the shadow LocationManager and polls the DAO for
 * stored points. The main looper is driven by hand: feed moves its clock forward and runs due
 * work, await polls until a value appears, and settle idles for a while when the expected result
 * is that nothing happens. tearDown destroys whichever controller startService kept.
 */
package com.elvidor.satellite_location_tracker.tracking

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvidor.satellite_location_tracker.MainActivity
import com.elvidor.satellite_location_tracker.R
import com.elvidor.satellite_location_tracker.TrackerApplication
import com.elvidor.satellite_location_tracker.data.local.TrackEntity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class LocationTrackingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<TrackerApplication>()
    private val dao = app.container.database.trackerDao()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private var controller: ServiceController<LocationTrackingService>? = null
    private lateinit var draft: TrackEntity

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // await only returns a non-null result, so setup blocks until a selected track exists;
        // every test then uses its localId.
        draft = await { runBlocking { dao.selectedTrack() } }
    }

    @After fun tearDown() {
        // controller stays null in tests that never start the service, such as the activity test.
        controller?.destroy()
    }

    /** A started service stores good fixes 30 s apart in the active track, under the app's notification. */
    @Test fun storesGoodFixesInActiveTrack() {
        activate()
        val service = startService()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.tracking_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        feed(12f)
        awaitPoints(1)
        feed(8f, afterSeconds = 30)
        // Accuracy is stored in decimeters: 12 m becomes 120 and 8 m becomes 80.
        assertEquals(listOf(120, 80), awaitPoints(2).map { it.accuracyDecimeters })
    }

    /** Fixes worse than 100 m are not stored; the first opens 15-s high-accuracy retries, whose good fix is stored and ends them. */
    @Test fun poorFixOpensRetriesWhoseGoodFixIsStored() {
        activate()
        startService()
        feed(150f)
        // The 150 m fix is not stored, and a second GPS request joins the regular one.
        assertEquals(2, locations.getLocationRequests(GPS_PROVIDER).size)
        feed(120f, afterSeconds = 10)
        // The 120 m fix at 10 s is still poor, so nothing is stored. The 20 m fix at 25 s is
        // stored as 200, and the request count falls back to one.
        feed(20f, afterSeconds = 15)
        assertEquals(listOf(200), awaitPoints(1).map { it.accuracyDecimeters })
        assertEquals(1, locations.getLocationRequests(GPS_PROVIDER).size)
    }

    /** STOP ends the service and its location updates: a fix fed afterwards is not stored. */
    @Test fun stopActionEndsServiceAndUpdates() {
        activate()
        val service = startService()
        // startId 2 follows the 1 that startService used, so this counts as a second command to
        // the running service.
        controller!!.withIntent(serviceIntent(LocationTrackingService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(locations.getLocationRequests(GPS_PROVIDER).isEmpty())
        feed(10f, afterSeconds = 30)
        // settle is used instead of await because success here means that no point ever appears.
        settle()
        assertTrue(points().isEmpty())
    }

    /** With no active track the service stops itself. */
    @Test fun stopsItselfWithoutActiveTrack() {
        // No GPS request is expected without an active track, so waiting for one would time out.
        val service = startService(awaitUpdates = false)
        // takeIf turns false into null, so await keeps polling until the service has stopped
        // itself.
        await { shadowOf(service).isStoppedBySelf.takeIf { it } }
        assertTrue(locations.getLocationRequests(GPS_PROVIDER).isEmpty())
    }

    /** Activity start sends RECOVER to the service only with an active track and precise location. */
    @Test fun activityStartRecoversOnlyActiveTrackWithPermission() {
        val shadowApp = shadowOf(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // nextStartedService removes the intent it returns, so each check only sees services
        // started since the previous check.
        assertNull("no active track", shadowApp.nextStartedService)

        activate()
        shadowApp.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertNull("no precise location", shadowApp.nextStartedService)

        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val started = await { shadowApp.nextStartedService }
        assertEquals(LocationTrackingService::class.java.name, started.component?.className)
        assertEquals(LocationTrackingService.ACTION_RECOVER, started.action)
    }

    /**
     * Makes the draft the active track through the repository. Tests that skip this call exercise
     * the no-active-track path.
     */
    private fun activate() = runBlocking { app.container.trackRepository.start(draft.localId, 30, 1) }

    private fun serviceIntent(action: String? = null) = Intent(app, LocationTrackingService::class.java).setAction(action)

    private fun startService(awaitUpdates: Boolean = true): LocationTrackingService {
        // The start intent has no action, which is the same plain start that TrackerAppTest
        // expects from the Start button.
        val started = Robolectric.buildService(LocationTrackingService::class.java, serviceIntent()).create().startCommand(0, 1)
        controller = started
        // Waits until the service has registered for GPS updates, so fixes fed afterwards reach
        // it.
        if (awaitUpdates) await { locations.getLocationRequests(GPS_PROVIDER).firstOrNull() }
        return started.get()
    }

    private fun feed(accuracyMeters: Float, afterSeconds: Long = 0) {
        // Moves the paused main looper's clock forward and runs any delayed tasks that fall due,
        // before the fix is timestamped.
        mainLooper.idleFor(Duration.ofSeconds(afterSeconds))
        locations.simulateLocation(Location(GPS_PROVIDER).apply {
            latitude = 52.37
            longitude = 4.89
            accuracy = accuracyMeters
            // Both timestamps are read after the clock has moved, so each fix carries the advanced
            // time.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the listener callback that simulateLocation queued on the main looper.
        mainLooper.idle()
    }

    /**
     * The limit of 100 is well above the two points any test stores.
     */
    private fun points() = runBlocking { dao.pendingPoints(draft.localId, 100) }

    private fun awaitPoints(count: Int) = await { points().takeIf { it.size == count } }

    /**
     * Idles and sleeps 50 times at 10 ms each, about half a second, to let any late work run.
     */
    private fun settle() = repeat(50) { mainLooper.idle(); Thread.sleep(10) }

    /**
     * Returns the first non-null result of condition. It gives up with an AssertionError after
     * 1000 polls, at least 10 s of sleeping.
     */
    private fun <T : Any> await(condition: () -> T?): T {
        repeat(1000) {
            mainLooper.idle()
            condition()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting")
    }
}
