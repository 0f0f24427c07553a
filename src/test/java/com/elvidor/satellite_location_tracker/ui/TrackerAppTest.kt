/*
 * Compose UI tests that launch MainActivity under Robolectric on a 411×891 dp screen and drive it
 * by visible text. Each test checks what the screen shows and also checks the database through the
 * DAO, the settings in the app container, or the service and activity intents that Robolectric
 * records. waitFor polls the semantics tree for a text. waitForDb idles the main looper and runs a
 * suspend DAO check inside runBlocking. Both give up after 10 s. selected() waits until a selected
 * track exists and returns it.
 */
package com.elvidor.satellite_location_tracker.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvidor.satellite_location_tracker.MainActivity
import com.elvidor.satellite_location_tracker.TrackerApplication
import com.elvidor.satellite_location_tracker.data.AppSettings
import com.elvidor.satellite_location_tracker.data.local.RetrySource
import com.elvidor.satellite_location_tracker.data.local.TrackEntity
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.tracking.LocationTrackingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class TrackerAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<TrackerApplication>()
    /**
     * These are getters, so each use reads app.container at the moment of the call.
     */
    private val container get() = app.container
    private val dao get() = container.database.trackerDao()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Idling the main looper first lets pending main-thread work run before the database is
     * checked.
     */
    private fun waitForDb(check: suspend () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { check() } }

    private fun selected(): TrackEntity {
        waitForDb { dao.selectedTrack() != null }
        return runBlocking { dao.selectedTrack()!! }
    }

    private fun tab(name: String) = rule.onNodeWithText(name).performClick()

    /** Tracker tab shows a fresh draft as "New"; Start (permissions granted) activates it and starts the service, Stop stops it. */
    @Test fun startAndStopTracking() {
        val id = selected().localId
        waitFor("Start tracking")
        rule.onNodeWithText("New").assertIsDisplayed()
        // Permissions are granted before the click, so Start skips the explanation dialog that
        // startWithoutPreciseLocationExplainsThenRequests goes through.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        rule.onNodeWithText("Start tracking").performClick()
        waitFor("Stop")
        assertEquals(TrackStatus.ACTIVE, runBlocking { dao.track(id)!!.status })
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, started.component!!.className)
        // A plain start carries a null action, while Stop sends ACTION_STOP, as checked below.
        assertNull(started.action)

        rule.onNodeWithText("Stop").performClick()
        waitFor("Stopped")
        assertEquals(TrackStatus.STOPPED, runBlocking { dao.track(id)!!.status })
        assertEquals(LocationTrackingService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        rule.onNodeWithText("Start tracking").assertIsEnabled()
    }

    /** A stored server wait reaches the Tracker tab from the schedule row: countdown, note, and Retry now held off. */
    @Test fun storedServerWaitShowsOnTrackerTab() {
        // The schedule row must exist before it can be updated.
        waitForDb { dao.syncSchedule() != null }
        // Sets a wait that ends 120 000 ms, two minutes, from now. This is enough for the
        // countdown to be showing and for Retry now to stay disabled during the assertions.
        runBlocking { dao.updateSyncSchedule(1, System.currentTimeMillis() + 120_000, RetrySource.SERVER_RETRY_AFTER, false) }
        waitFor("The server requested this wait.")
        rule.onNodeWithText("Server retry in", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Retry now").assertIsNotEnabled()
    }

    /** Without precise location, Start explains first; Continue requests it, and the grant starts tracking. */
    @Test fun startWithoutPreciseLocationExplainsThenRequests() {
        val id = selected().localId
        waitFor("Start tracking")
        rule.onNodeWithText("Start tracking").performClick()
        rule.onNodeWithText("Allow background location").assertIsDisplayed()
        // The explanation dialog appears before any permission request is made.
        assertNull(shadowOf(rule.activity).lastRequestedPermission)
        rule.onNodeWithText("Continue").performClick()
        rule.waitForIdle()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(ACCESS_FINE_LOCATION))

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // One PERMISSION_GRANTED entry is built for each permission that was asked for, so the
        // result matches the request in length.
        val grants = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants)
        waitForDb { dao.track(id)!!.status == TrackStatus.ACTIVE }
        waitFor("Stop")
    }

    /** A separate track takes a valid name only and becomes the selected track (narrower: robolectric#8460). */
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun createSeparateTrack() {
        val first = selected().localId
        waitFor("Start tracking")
        rule.onNodeWithText("Create a separate map/track").performClick()
        val field = rule.onNodeWithText("Track name")
        // Matching is limited to the dialog, so only the dialog's Save button is found.
        val save = rule.onNode(hasText("Save") and hasAnyAncestor(isDialog()))
        field.performTextReplacement("My Track!")
        save.assertIsNotEnabled()
        field.performTextReplacement("a".repeat(26))
        // Both "My Track!" and a 26-character name keep Save disabled. Only "Trip2" enables it.
        save.assertIsNotEnabled()
        field.performTextReplacement("Trip2")
        save.assertIsEnabled().performClick()

        waitForDb { dao.selectedTrack()?.name == "Trip2" }
        // The earlier track stays a draft and loses its selection to the new one.
        assertEquals(TrackStatus.DRAFT, runBlocking { dao.track(first)!!.status })
        assertFalse(runBlocking { dao.track(first)!!.selected })
        waitFor("Trip2")
        rule.onNodeWithText("Rename").assertIsDisplayed()
    }

    /** History lists both tracks; a tap on a card selects it and shows the Tracker tab; a confirmed Delete removes a local-only track. */
    @Test fun historyOpensAndDeletes() {
        val first = selected().localId
        runBlocking {
            container.trackRepository.rename(first, "First")
            container.trackRepository.createNew("Second")
        }
        // createNew left "Second" selected, so selected() now returns its id.
        val second = selected().localId
        tab("History")
        waitFor("First")
        rule.onNodeWithText("Second").assertIsDisplayed()
        rule.onNodeWithText("Current track").assertIsDisplayed()

        rule.onNodeWithText("First").performClick()
        waitForDb { dao.selectedTrack()?.localId == first }
        waitFor("Start tracking")
        rule.onNodeWithText("First").assertIsDisplayed()

        tab("History")
        waitFor("Second")
        // Picks the Delete button inside the "Second" card, not the one on the "First" card.
        rule.onNode(hasText("Delete") and hasAnyAncestor(hasText("Second"))).performClick()
        rule.onNodeWithText("Delete track?").assertIsDisplayed()
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitForDb { dao.track(second) == null }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Second")).fetchSemanticsNodes().isEmpty() }
        // After the selected track is deleted, the selection falls back to "First", which was
        // already selected before the deletion.
        assertEquals(first, runBlocking { dao.selectedTrack()!!.localId })
    }

    /** A track with a viewer link offers Open (ACTION_VIEW) and Share (chooser around ACTION_SEND). */
    @Test fun viewerLinkOpensAndShares() {
        val url = "https://tracker.test/v/abc"
        // Giving the selected track a server record with a viewer URL is what makes the Open and
        // Share buttons appear.
        runBlocking { dao.setServerTrack(selected().localId, "srv1", "token", url) }
        waitFor("Share")
        rule.onNodeWithText("Open").performClick()
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)

        rule.onNodeWithText("Share").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Settings validate and normalise the base URL, persist diagnostics and the upload interval in minutes. */
    @Test fun settingsPersist() {
        val id = selected().localId
        tab("Settings")
        val urlField = rule.onNodeWithText("Tracker server base URL")
        val save = rule.onNodeWithText("Save server URL")
        urlField.performTextReplacement("ftp://tracker.test")
        save.assertIsNotEnabled()
        urlField.assert(SemanticsMatcher.expectValue(
            SemanticsProperties.Error, app.getString(androidx.compose.ui.R.string.default_error_message)))
        urlField.performTextReplacement("tracker.test/")
        save.assertIsEnabled().performClick()
        assertEquals("https://tracker.test", container.appSettings.baseUrl.value)
        // A fresh AppSettings reads the same value, which shows it was persisted and not only kept
        // in memory.
        assertEquals("https://tracker.test", AppSettings(app).baseUrl.value)
        urlField.performTextReplacement(" ")
        save.performClick()
        // Saving blank input restores DEFAULT_BASE_URL.
        assertEquals(AppSettings.DEFAULT_BASE_URL, container.appSettings.baseUrl.value)

        // onNode fails if more than one node matches, so the diagnostics switch must be the only
        // toggleable node on this screen.
        rule.onNode(isToggleable()).performClick()
        assertTrue(container.appSettings.detailedDiagnostics.value)
        assertTrue(AppSettings(app).detailedDiagnostics.value)

        val upload = rule.onNodeWithText("Upload recorded locations every")
        upload.assert(hasText("min"))
        upload.performTextReplacement("12")
        // The interval is written to the selected track's row, so the test waits for that row to
        // change.
        waitForDb { dao.track(id)!!.uploadIntervalMinutes == 12 }
    }
}
