/*
 * Exercises the track repository and DAO against the application's own database under Robolectric:
 * creation, selection, start and stop, renaming, deletion against a fake server, point storage,
 * upload batching, and a migration from a version-1 schema. Most tests take the repository from
 * the application container and first wait for the draft that the application's start code
 * selects, so they share that start-up state. The delete and saveLocation tests build their own
 * repository over the same DAO to inject a scripted API or a fixed queue of point ids. Assertions
 * read rows back through the DAO, not through the repository.
 */
package com.elvidor.satellite_location_tracker.data

import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvidor.satellite_location_tracker.TrackerApplication
import com.elvidor.satellite_location_tracker.data.local.LocationPointEntity
import com.elvidor.satellite_location_tracker.data.local.SyncScheduleEntity
import com.elvidor.satellite_location_tracker.data.local.TrackEntity
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackerDatabase
import com.elvidor.satellite_location_tracker.data.remote.ApiResult
import com.elvidor.satellite_location_tracker.data.remote.CreateTrackRequest
import com.elvidor.satellite_location_tracker.data.remote.ReportPointsRequest
import com.elvidor.satellite_location_tracker.data.remote.TrackingApi
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TrackRepositoryTest {
    /**
     * Read on each use, so it is whatever application Robolectric created for the running test.
     */
    private val app: TrackerApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter as well: each access asks the container's database for its DAO.
     */
    private val dao get() = app.container.database.trackerDao()

    /** The draft that TrackerApplication's start coroutine selects on Dispatchers.IO. */
    private suspend fun startDraft(): TrackEntity {
        // Polls every 10 ms up to 1,000 times, giving the application's start coroutine about 10
        // seconds to select a draft before the test fails.
        repeat(1_000) { dao.selectedTrack()?.let { return it }; delay(10) }
        error("TrackerApplication made no draft")
    }

    /**
     * Passes only when the block throws a T; if the block returns normally, the captured exception
     * is null and the type check fails.
     */
    private inline fun <reified T : Throwable> fails(block: () -> Unit) {
        val thrown = runCatching(block).exceptionOrNull()
        assertTrue("expected ${T::class.simpleName}, got $thrown", thrown is T)
    }

    /** Create a named track, select another, start within the interval ranges, one active track only, stop. */
    @Test fun createSelectStartStop() = runBlocking {
        val repo = app.container.trackRepository
        val draft = startDraft().localId
        // createNew names the new track and moves the selection to it, so the selected filter
        // finds that track alone; select then moves it back to the draft.
        val named = repo.createNew("Morning1").localId
        assertEquals(listOf(named to "Morning1"), dao.observeTracks().first().filter { it.selected }.map { it.localId to it.name })
        repo.select(draft)
        assertEquals(listOf(draft), dao.observeTracks().first().filter { it.selected }.map { it.localId })
        // Each pair sits just outside a limit: capture seconds must lie in 30..3600 and upload
        // minutes in 1..60, since 3600/60 and 30/1 are accepted below.
        for ((capture, upload) in listOf(29 to 5, 3601 to 5, 30 to 0, 30 to 61)) {
            fails<IllegalArgumentException> { repo.start(named, capture, upload) }
        }
        repo.start(named, 3600, 60)
        val active = dao.observeSelectedTrack().first()!!
        assertEquals(listOf(named, TrackStatus.ACTIVE, 3600, 60), listOf(active.localId, active.status, active.captureIntervalSeconds, active.uploadIntervalMinutes))
        // While the named track is active, starting another track or creating a new one throws
        // IllegalStateException.
        fails<IllegalStateException> { repo.start(draft, 30, 1) }
        fails<IllegalStateException> { repo.createNew("Other") }
        repo.stop()
        assertEquals(TrackStatus.STOPPED, dao.track(named)!!.status)
        // After stop, the draft can be started with the lowest accepted intervals.
        repo.start(draft, 30, 1)
        assertEquals(TrackStatus.ACTIVE, dao.track(draft)!!.status)
    }

    /** Name rules, refused while active, and a name sync flagged only once the server holds the track. */
    @Test fun rename() = runBlocking {
        val repo = app.container.trackRepository
        val id = startDraft().localId
        // Spaces and dashes are refused, and so is a 26-character name; exactly 25 characters is
        // the longest accepted.
        for (bad in listOf("Two words", "Dash-1", "a".repeat(26))) fails<IllegalArgumentException> { repo.rename(id, bad) }
        repo.rename(id, "a".repeat(25))
        // There is no server id yet, so the rename stays local and no name sync is flagged.
        assertEquals("a".repeat(25) to false, dao.track(id)!!.let { it.name to it.serverNameSyncPending })
        // Gives the track a server id and token; from then on a rename must also reach the server.
        dao.setServerTrack(id, "S1", "tok", "https://view")
        repo.rename(id, "Trip2")
        assertEquals("Trip2" to true, dao.track(id)!!.let { it.name to it.serverNameSyncPending })
        // The flagged track is listed for the name-sync pass.
        assertEquals(listOf(id), dao.trackIdsNeedingNameSync())
        repo.start(id, 30, 5)
        // Renaming an active track throws and leaves the stored name unchanged.
        fails<IllegalStateException> { repo.rename(id, "Late") }
        assertEquals("Trip2", dao.track(id)!!.name)
    }

    /** Server failures keep the track with their retry flag and text; the selection passes to the newest track, else a new draft. */
    @Test fun delete() = runBlocking {
        // Mutable so each delete call below can receive a different server answer.
        var answer: ApiResult<Unit> = ApiResult.Failure(404, "gone")
        val calls = mutableListOf<String>()
        val api = object : TrackingApi {
            override suspend fun createTrack(request: CreateTrackRequest) = error("unused")
            override suspend fun reportPoints(trackId: String, token: String, request: ReportPointsRequest) = error("unused")
            // Records trackId:token for each call, so the end of the test can count server
            // deletes.
            override suspend fun deleteTrack(trackId: String, token: String) = answer.also { calls += "$trackId:$token" }
        }
        val repo = TrackRepository(dao = dao, api = api)
        val draft = startDraft().localId
        // A local-only track with one point and no server id; deleting it must not call the API.
        dao.insertTrack(TrackEntity("old", "old-r", 1, selected = false))
        dao.insertPoint(LocationPointEntity("p", "old", 1, 0, 0, null, null))
        // A server-backed track whose deletes go through the fake API.
        dao.insertTrack(TrackEntity("srv", "srv-r", 2, selected = false, serverTrackId = "S1", writeToken = "tok"))
        repo.select("srv")
        // A 404 maps to a non-retryable failure whose text carries the status.
        assertEquals(TrackDeletionResult.Failed(false, "Delete failed · HTTP 404"), repo.delete("srv"))
        answer = ApiResult.Failure(null, "timeout", exceptionCategory = "Timeout")
        // A failure with no status but with an exception category is retryable, and its text shows
        // the category.
        assertEquals(TrackDeletionResult.Failed(true, "Delete failed · Timeout"), repo.delete("srv"))
        // Failed deletes leave the track in place and still selected.
        assertTrue(dao.track("srv")!!.selected)
        answer = ApiResult.Success(Unit)
        assertEquals(TrackDeletionResult.Deleted, repo.delete("srv"))
        assertNull(dao.track("srv"))
        // Once the selected server track is gone, the selection falls to the draft.
        assertEquals(draft, dao.selectedTrack()?.localId)
        repo.select("old")
        assertEquals(TrackDeletionResult.Deleted, repo.delete("old"))
        assertEquals(draft, dao.selectedTrack()?.localId)
        // The old track's point goes with it, so nothing is left pending.
        assertEquals(0, dao.totalPendingCount())
        repo.start(draft, 30, 5)
        // An active track is refused without a server call.
        assertEquals(TrackDeletionResult.ActiveTrack, repo.delete(draft))
        repo.stop()
        assertEquals(TrackDeletionResult.Deleted, repo.delete(draft))
        // Deleting the last track leaves exactly one track: a fresh selected draft with a new id.
        val replacement = dao.observeTracks().first().single()
        assertEquals(listOf(true, TrackStatus.DRAFT, false), listOf(replacement.selected, replacement.status, replacement.localId == draft))
        // Three calls, all for S1: two failures and one success. The local-only deletes added
        // none.
        assertEquals(List(3) { "S1:tok" }, calls)
    }

    /** A fix at exactly 100 m is stored scaled, a worse one is not, and a repeated point id returns false. */
    @Test fun saveLocation() = runBlocking {
        // The last id repeats p2, so the final save hits an existing point id.
        val ids = ArrayDeque(listOf("p1", "p2", "p2"))
        val repo = TrackRepository(dao = dao, newId = { ids.removeFirst() })
        val track = startDraft().localId
        // A time of 1,500 ms is stored as second 1. 45.1234567° becomes 451,234,567 in units of
        // 1e-7 degrees, 12.34 m of altitude becomes 123 dm, and 100 m of accuracy becomes 1,000
        // dm, the largest accepted.
        assertTrue(repo.saveLocation(track, 1_500, 45.1234567, -73.5, 12.34, 100f))
        // 100.1 m is over the accuracy limit, so nothing is stored.
        assertFalse(repo.saveLocation(track, 2_000, 45.0, -73.0, null, 100.1f))
        // A fix with no accuracy value is accepted.
        assertTrue(repo.saveLocation(track, 3_000, 45.0, -73.0, null, null))
        // This save reuses id p2, so the insert is refused and the call returns false.
        assertFalse(repo.saveLocation(track, 4_000, 45.0, -73.0, null, 5f))
        assertEquals(
            listOf(
                LocationPointEntity("p1", track, 1, 451_234_567, -735_000_000, 123, 1_000),
                LocationPointEntity("p2", track, 3, 450_000_000, -730_000_000, null, null),
            ),
            dao.pendingPoints(track, 25),
        )
    }

    /** Upload batches: newest 25 first, backfill oldest first after acknowledge, a poor point rebuilds a selected batch. */
    @Test fun uploadBatches() = runBlocking {
        val repo = app.container.trackRepository
        startDraft()
        val id = repo.createNew("Up").localId
        // Sixty points at seconds 1..60, all exactly at the accuracy limit.
        for (second in 1..60L) assertTrue(repo.saveLocation(id, second * 1_000, 1.0, 2.0, null, 100f))
        // The first batch is the newest 25, seconds 36..60; asking again without acknowledging
        // returns the same batch.
        val newest = dao.qualityCheckedUploadBatch(id)
        assertEquals((36..60L).toList(), newest.map { it.capturedAtEpochSeconds })
        assertEquals(newest, dao.qualityCheckedUploadBatch(id))
        // Marks those 25 as uploaded at second 1,000, which leaves 35 unsent and switches the
        // summary to backfill.
        dao.acknowledge(id, newest.map { it.pointId }, 1_000)
        val summary = dao.observeSelectedTrack().first()!!
        assertEquals(
            listOf(id, 60, 35, 60L, 1_000L, true),
            summary.run { listOf(localId, pointCount, unsentCount, lastCapturedAtEpochSeconds, lastUploadedAtEpochSeconds, backfillActive) },
        )
        // The list flow reports the same summary row as the selected-track flow.
        assertEquals(summary, dao.observeTracks().first().single { it.localId == id })
        // An unsent point at second 0 with 100.1 m accuracy, just over the limit.
        dao.insertPoint(LocationPointEntity("poor", id, 0, 0, 0, null, 1_001))
        assertEquals(0L, dao.selectedUploadBatch(id).first().capturedAtEpochSeconds)
        // The plain selected batch takes the poor point first as the oldest. The quality-checked
        // batch leaves it out and backfills seconds 1..25, oldest first.
        assertEquals((1..25L).toList(), dao.qualityCheckedUploadBatch(id).map { it.capturedAtEpochSeconds })
    }

    /** A version-1 tracker.db migrates to 5 and passes validation; its 5-minute interval reads 300 s capture, 5 min upload. */
    @Test fun migratesFromVersion1() = runBlocking {
        // The wrapper keeps the database in a temporary directory and returns itself as the
        // application context, so this database is separate from the app's.
        val dir = Files.createTempDirectory("v1").toFile()
        val context = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getDatabasePath(name: String) = File(dir, name)
        }
        // Writes a version-1 schema by hand, with a single interval column and no name, holding
        // one stopped, selected track and one point at 50 dm accuracy.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tracker.db"), null).use { db ->
            listOf(
                "CREATE TABLE tracks (localId TEXT NOT NULL, createRequestId TEXT NOT NULL, createdAtEpochSeconds INTEGER NOT NULL, intervalMinutes INTEGER NOT NULL, status TEXT NOT NULL, selected INTEGER NOT NULL, serverTrackId TEXT, writeToken TEXT, viewUrl TEXT, lastUploadedAtEpochSeconds INTEGER, syncError TEXT, permanentSyncFailure INTEGER NOT NULL, PRIMARY KEY(localId))",
                "CREATE UNIQUE INDEX index_tracks_createRequestId ON tracks (createRequestId)",
                "CREATE TABLE location_points (pointId TEXT NOT NULL, trackLocalId TEXT NOT NULL, capturedAtEpochSeconds INTEGER NOT NULL, latitudeE7 INTEGER NOT NULL, longitudeE7 INTEGER NOT NULL, altitudeDecimeters INTEGER, accuracyDecimeters INTEGER, uploadedAtEpochSeconds INTEGER, PRIMARY KEY(pointId), FOREIGN KEY(trackLocalId) REFERENCES tracks(localId) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX index_location_points_trackLocalId ON location_points (trackLocalId)",
                "CREATE UNIQUE INDEX index_location_points_pointId ON location_points (pointId)",
                "CREATE INDEX index_location_points_uploadedAtEpochSeconds_capturedAtEpochSeconds ON location_points (uploadedAtEpochSeconds, capturedAtEpochSeconds)",
                "INSERT INTO tracks VALUES ('old', 'old-r', 100, 5, 'STOPPED', 1, NULL, NULL, NULL, NULL, NULL, 0)",
                "INSERT INTO location_points VALUES ('p', 'old', 200, 0, 0, NULL, 50, NULL)",
            ).forEach(db::execSQL)
            // Setting user_version to 1 makes Room run every migration from that version when the
            // database is opened.
            db.version = 1
        }
        val database = TrackerDatabase.create(context)
        val migrated = database.trackerDao()
        val track = migrated.track("old")!!
        // The name starts empty and no name sync is flagged.
        assertEquals(listOf(300, 5, "", false), listOf(track.captureIntervalSeconds, track.uploadIntervalMinutes, track.name, track.serverNameSyncPending))
        // The unsent point survives the migration and is offered for upload.
        assertEquals(listOf("p"), migrated.selectedUploadBatch("old").map { it.pointId })
        // After the migration the sync schedule reads as a default row.
        assertEquals(SyncScheduleEntity(), migrated.syncSchedule())
        database.close()
    }
}
