/*
 * Drives the sync path in two ways. One runs the real application and its WorkManager worker
 * against MockWebServer when the network comes back. The other runs a SyncScheduler over the app's
 * DAO, with a scripted API, a settable clock and a queue that records enqueue deadlines. Tests
 * check the stored sync schedule (attempt, next attempt time, retry source), the encoded SyncIssue
 * on each track, and which requests reach the server. Each test calls startApp first; it resets
 * WorkManager's statics before the lazily created application comes up, so the container and DAO
 * are usable only after it.
 */
package com.elvidor.satellite_location_tracker.sync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET as INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED as NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED as NOT_VCN_MANAGED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN as NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED as TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED as VALIDATED
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.impl.WorkManagerImpl
import com.elvidor.satellite_location_tracker.AppContainer
import com.elvidor.satellite_location_tracker.TrackerApplication
import com.elvidor.satellite_location_tracker.data.local.RetrySource
import com.elvidor.satellite_location_tracker.data.local.SyncScheduleEntity
import com.elvidor.satellite_location_tracker.data.local.TrackerDao
import com.elvidor.satellite_location_tracker.data.remote.ApiResult
import com.elvidor.satellite_location_tracker.data.remote.CreateTrackRequest
import com.elvidor.satellite_location_tracker.data.remote.CreateTrackResponse
import com.elvidor.satellite_location_tracker.data.remote.RenameTrackRequest
import com.elvidor.satellite_location_tracker.data.remote.ReportPointsRequest
import com.elvidor.satellite_location_tracker.data.remote.ReportPointsResponse
import com.elvidor.satellite_location_tracker.data.remote.TrackingApi
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * With LazyApplication on, the application is created on first access, which lets startApp clear
 * WorkManager before that happens.
 */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SyncTest {
    private lateinit var container: AppContainer
    /**
     * Valid only after startApp has set the container.
     */
    private val dao: TrackerDao get() = container.database.trackerDao()

    /**
     * Network regained: the restored trigger cuts a server retry short, and PointUploadWorker in the
     * app's WorkManager creates the track, sends the rename, uploads the newest 25 then the 5 older
     * points and acknowledges them.
     */
    @Test fun regainedNetworkRunsTheWorkerThatUploadsTheTrack() = runBlocking {
        startApp()
        val server = MockWebServer()
        try {
            container.appSettings.setBaseUrl(server.url("/").toString())
            // Thirty points at seconds 1..30 on a stopped track.
            val id = seedTrack(points = 30)
            // Renamed before any server id exists; the create request carries the new name, and a
            // PATCH follows.
            container.trackRepository.rename(id, "Ridge2")
            // Served in order: the create, the rename's empty body, then two reports whose
            // accepted and duplicate counts cover 25 and 5 points.
            listOf(
                """{"track_id":"s1","write_token":"w1","view_url":"https://v/s1"}""", "",
                """{"accepted":25,"duplicates":0,"server_time":9}""",
                """{"accepted":3,"duplicates":2,"server_time":9}""",
            ).forEach { server.enqueue(MockResponse().setBody(it)) }
            // Puts a server retry an hour out, so the upload within the wait below has to come
            // from the regained network.
            dao.updateSyncSchedule(2, System.currentTimeMillis() + 3_600_000, RetrySource.SERVER_RETRY_AFTER, false)
            // The app sees no connection before the capabilities are set.
            assertFalse(container.networkState.connected)

            val manager = context().getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            // Giving the active network these capabilities is what turns the app's network state
            // to connected.
            listOf(INTERNET, VALIDATED, NOT_RESTRICTED, TRUSTED, NOT_VPN, NOT_VCN_MANAGED)
                .forEach { shadowOf(capabilities).addCapability(it) }
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
            // Done when every point is acknowledged and the schedule holds no next attempt.
            awaitTrue { dao.totalPendingCount() == 0 && dao.syncSchedule()?.nextAttemptAtEpochMillis == null }

            assertTrue(container.networkState.snapshot.value.connected)
            // Each take waits up to 1 second; a missing request fails on the !!.
            val requests = List(4) { server.takeRequest(1, TimeUnit.SECONDS)!! }
            assertEquals(
                listOf("POST /tracks", "PATCH /tracks/s1", "POST /tracks/s1/points", "POST /tracks/s1/points"),
                requests.map { "${it.method} ${it.path}" },
            )
            assertTrue(requests[0].body.readUtf8().contains(""""name":"Ridge2""""))
            assertEquals("""{"name":"Ridge2"}""", requests[1].body.readUtf8())
            assertEquals("Bearer w1", requests[2].getHeader("Authorization"))
            // The newest 25 go first, then the 5 oldest.
            assertEquals((6L..30L).toList(), capturedTimes(requests[2]))
            assertEquals((1L..5L).toList(), capturedTimes(requests[3]))
            val track = dao.track(id)!!
            assertEquals("s1", track.serverTrackId)
            assertFalse(track.serverNameSyncPending)
            assertNotNull(track.lastUploadedAtEpochSeconds)
            assertEquals(SyncScheduleEntity(), dao.syncSchedule())
        } finally {
            server.shutdown()
        }
    }

    /**
     * A Retry-After and a local backoff are stored with their source and a rising attempt; other
     * triggers leave a pending retry alone; retryNow brings only a local backoff forward; success
     * with the track active again resets the attempt and opens a cadence window of its upload
     * interval.
     */
    @Test fun retriesSurviveTriggersUntilSuccessOpensTheCadenceWindow() = runBlocking {
        startApp()
        val id = seedTrack(points = 1)
        val api = ScriptedApi()
        // Time moves only when the test adds to now.
        val clock = MutableClock(1_000_000_000)
        val queue = RecordingQueue()
        val scheduler = scheduler(api, clock, queue)
        // Routine and immediate triggers must leave the pending retry's row untouched.
        suspend fun assertTriggersKeepTheRetry() {
            val before = dao.syncSchedule()
            scheduler.triggerRoutine()
            scheduler.triggerImmediate()
            assertEquals(before, dao.syncSchedule())
        }
        // Nothing is pending, so there is no retry to bring forward.
        assertFalse(scheduler.retryNow())

        // Queued create answers are consumed one per createTrack call.
        api.creates += ApiResult.Failure(503, "HTTP 503", retryAfterMillis = 120_000)
        scheduler.triggerImmediate()
        scheduler.runScheduled()
        // Attempt 1 waits the server's 120,000 ms and records that the server set the delay.
        assertEquals(schedule(1, clock.millis() + 120_000, RetrySource.SERVER_RETRY_AFTER), dao.syncSchedule())
        assertEquals(
            SyncIssue(RequestPhase.TRACK_SETUP, 503, 120_000, null, false),
            SyncIssue.decode(dao.track(id)!!.syncError),
        )
        assertFalse(dao.track(id)!!.permanentSyncFailure)
        // retryNow does not shorten a delay set by the server.
        assertFalse(scheduler.retryNow())
        assertTriggersKeepTheRetry()

        // Moves the clock to the retry time, so the next run is due.
        clock.now += 120_000
        api.creates += ApiResult.Failure(null, "Timeout", exceptionCategory = "Timeout")
        scheduler.runScheduled()
        // A timeout has no Retry-After, so attempt 2 uses the local backoff of 60,000 ms.
        assertEquals(schedule(2, clock.millis() + 60_000, RetrySource.LOCAL_BACKOFF), dao.syncSchedule())
        assertEquals(
            SyncIssue(RequestPhase.TRACK_SETUP, null, 60_000, "Timeout", false),
            SyncIssue.decode(dao.track(id)!!.syncError),
        )
        assertTriggersKeepTheRetry()
        assertTrue(scheduler.retryNow())
        // retryNow moves the next attempt to now, keeps the attempt number and source, and
        // enqueues work due now.
        assertEquals(schedule(2, clock.millis(), RetrySource.LOCAL_BACKOFF), dao.syncSchedule())
        assertEquals(clock.millis(), queue.deadlines.last())

        // Active again with a 7-minute upload interval, which sets the cadence after success.
        container.trackRepository.start(id, 30, 7)
        api.creates += ApiResult.Success(CreateTrackResponse("s1", "w1", "https://v/s1"))
        scheduler.runScheduled()
        // Success resets the attempt, clears the source and opens a 7-minute window, while the
        // work is enqueued for now plus 14 minutes.
        assertEquals(schedule(0, clock.millis() + 7 * 60_000, null), dao.syncSchedule())
        assertEquals(clock.millis() + 14 * 60_000, queue.deadlines.last())
        assertEquals(0, dao.pendingCount(id))
        // A routine trigger during the window leaves it as it is.
        scheduler.triggerRoutine()
        assertEquals(schedule(0, clock.millis() + 7 * 60_000, null), dao.syncSchedule())
    }

    /**
     * A 4xx is stored on the track as a permanent failure, does not stop the other tracks' sync,
     * and clears the schedule; later flushes skip that track without calling the server.
     */
    @Test fun clientErrorBlocksTheTrackAndClearsTheSchedule() = runBlocking {
        startApp()
        // A stopped track with one pending point that can be uploaded.
        val other = seedTrack(points = 1)
        // Creates another track; the seed that follows stays active with two pending points.
        container.trackRepository.createNew()
        val blocked = seedTrack(points = 2, stop = false)
        val api = ScriptedApi()
        // As the assertions show, the 404 answers the blocked track's create and the success
        // answers the other track's.
        api.creates += listOf(ApiResult.Failure(404, "HTTP 404"), ApiResult.Success(CreateTrackResponse("s2", "w2", "v")))
        val scheduler = scheduler(api, MutableClock(5_000_000_000), RecordingQueue())
        // A local-backoff retry due at the clock's current time, so runScheduled works at once.
        dao.updateSyncSchedule(3, 5_000_000_000, RetrySource.LOCAL_BACKOFF, false)
        scheduler.runScheduled()
        val track = dao.track(blocked)!!
        assertTrue(track.permanentSyncFailure)
        assertEquals(SyncIssue(RequestPhase.TRACK_SETUP, 404, null, null, true), SyncIssue.decode(track.syncError))
        assertEquals(0, dao.pendingCount(other))
        // With the only failing track permanently blocked, no retry is left in the schedule.
        assertEquals(SyncScheduleEntity(), dao.syncSchedule())

        scheduler.triggerImmediate()
        scheduler.runScheduled()
        // There is no third create: the blocked track is skipped and its two points stay pending.
        assertEquals(2, api.createCalls)
        assertEquals(2, dao.pendingCount(blocked))
        assertEquals(SyncScheduleEntity(), dao.syncSchedule())
    }

    /**
     * WorkManager keeps its instance in statics across Robolectric tests, bound to an earlier test's
     * application; it is dropped before this test's application is created.
     */
    private suspend fun startApp() {
        // Clears the delegate and the static default instance, so the new application initializes
        // its own WorkManager.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        container = context().container
        // Waits until the app's start code has stored a next attempt, so later checks begin from
        // that state.
        awaitTrue { dao.syncSchedule()?.nextAttemptAtEpochMillis != null }
    }

    private fun context() = ApplicationProvider.getApplicationContext<TrackerApplication>()

    /**
     * Starts the draft from ensureDraft at 30 s and 5 min, saves points at seconds 1..n with 5 m
     * accuracy, and stops the track unless told not to; returns its id.
     */
    private suspend fun seedTrack(points: Int, stop: Boolean = true): String {
        val repository = container.trackRepository
        val id = repository.ensureDraft().localId
        repository.start(id, 30, 5)
        repeat(points) { repository.saveLocation(id, (it + 1) * 1_000L, 48.1, 11.5, null, 5f) }
        if (stop) repository.stop()
        return id
    }

    private fun scheduler(api: TrackingApi, clock: Clock, queue: SyncWorkQueue): SyncScheduler {
        // The policy's lambda always returns 0.5, so the backoff asserted above, 60,000 ms at
        // attempt 2, is the same on every run.
        val policy = RetryPolicy { 0.5 }
        // The coordinator and the scheduler share the DAO, the clock, the policy and the
        // always-online network state.
        return SyncScheduler(dao, SyncCoordinator(dao, api, Online, policy, clock), Online, queue, clock, policy)
    }

    private fun schedule(attempt: Int, next: Long, source: RetrySource?) =
        SyncScheduleEntity(retryAttempt = attempt, nextAttemptAtEpochMillis = next, retrySource = source)

    /**
     * Gunzips a report body and reads every "t" value, which are the capture seconds.
     */
    private fun capturedTimes(request: RecordedRequest): List<Long> =
        Regex(""""t":(\d+)""").findAll(GZIPInputStream(request.body.inputStream()).reader().readText())
            .map { it.groupValues[1].toLong() }.toList()

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper each round so callbacks posted to
     * it run.
     */
    private suspend fun awaitTrue(condition: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for the sync" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private class ScriptedApi : TrackingApi {
        /**
         * Each createTrack removes the next answer; an empty queue throws, so tests queue one
         * answer per expected call.
         */
        val creates = ArrayDeque<ApiResult<CreateTrackResponse>>()
        var createCalls = 0

        override suspend fun createTrack(request: CreateTrackRequest): ApiResult<CreateTrackResponse> {
            createCalls++
            return creates.removeFirst()
        }

        override suspend fun renameTrack(trackId: String, token: String, request: RenameTrackRequest) =
            ApiResult.Success(Unit)

        /**
         * Accepts every point and reports no duplicates.
         */
        override suspend fun reportPoints(trackId: String, token: String, request: ReportPointsRequest) =
            ApiResult.Success(ReportPointsResponse(request.points.size, 0, 0))
    }

    /**
     * Always connected and never bandwidth-constrained.
     */
    private object Online : NetworkState {
        override val connected = true
        override val bandwidthConstrained = false
    }

    /**
     * Records only the deadlines; the mode is ignored.
     */
    private class RecordingQueue : SyncWorkQueue {
        val deadlines = mutableListOf<Long>()
        override fun enqueue(deadlineEpochMillis: Long, mode: SyncEnqueueMode) {
            deadlines += deadlineEpochMillis
        }
    }

    /**
     * A clock whose time the test sets directly; its zone is fixed at UTC, and withZone returns
     * the same clock.
     */
    private class MutableClock(var now: Long) : Clock() {
        override fun instant(): Instant = Instant.ofEpochMilli(now)
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId?): Clock = this
    }
}
