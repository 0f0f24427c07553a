/*
 * Room DAO over tracks, their captured location points and a single-row sync schedule. Screens
 * observe track summaries as Flows, with the point counts computed by correlated subqueries.
 * Uploads pin a batch by numbering points in uploadSelectionOrder, and acknowledge releases it.
 * After a newest-first batch is acknowledged, backfillActive makes later batches go oldest first
 * until nothing is pending. The @Transaction methods group their reads and writes so that no other
 * database call sees the steps half done.
 */
package com.elvidor.satellite_location_tracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.elvidor.satellite_location_tracker.data.LocationQualityPolicy
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackerDao {
    /**
     * unsentCount counts points with no upload time, and lastCapturedAtEpochSeconds is null for a
     * track with no points; the newest created track comes first.
     */
    @Query("SELECT t.*, (SELECT COUNT(*) FROM location_points p WHERE p.trackLocalId = t.localId) AS pointCount, (SELECT COUNT(*) FROM location_points p WHERE p.trackLocalId = t.localId AND p.uploadedAtEpochSeconds IS NULL) AS unsentCount, (SELECT MAX(p.capturedAtEpochSeconds) FROM location_points p WHERE p.trackLocalId = t.localId) AS lastCapturedAtEpochSeconds FROM tracks t ORDER BY t.createdAtEpochSeconds DESC")
    fun observeTracks(): Flow<List<TrackSummary>>

    /**
     * Emits null when no row has selected = 1; LIMIT 1 keeps a single row even if several were
     * marked.
     */
    @Query("SELECT t.*, (SELECT COUNT(*) FROM location_points p WHERE p.trackLocalId = t.localId) AS pointCount, (SELECT COUNT(*) FROM location_points p WHERE p.trackLocalId = t.localId AND p.uploadedAtEpochSeconds IS NULL) AS unsentCount, (SELECT MAX(p.capturedAtEpochSeconds) FROM location_points p WHERE p.trackLocalId = t.localId) AS lastCapturedAtEpochSeconds FROM tracks t WHERE t.selected = 1 LIMIT 1")
    fun observeSelectedTrack(): Flow<TrackSummary?>

    /**
     * The schedule is a single row with id SyncScheduleEntity.SINGLETON_ID.
     */
    @Query("SELECT * FROM sync_schedule WHERE id = 1")
    fun observeSyncSchedule(): Flow<SyncScheduleEntity?>

    @Query("SELECT * FROM tracks WHERE selected = 1 LIMIT 1")
    suspend fun selectedTrack(): TrackEntity?

    @Query("SELECT * FROM tracks WHERE localId = :localId")
    suspend fun track(localId: String): TrackEntity?

    @Query("SELECT * FROM tracks WHERE status = 'ACTIVE' LIMIT 1")
    suspend fun activeTrack(): TrackEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM tracks WHERE status = 'ACTIVE')")
    suspend fun hasActiveTrack(): Boolean

    /**
     * Reads the same hard-coded row as observeSyncSchedule.
     */
    @Query("SELECT * FROM sync_schedule WHERE id = 1")
    suspend fun syncSchedule(): SyncScheduleEntity?

    @Query("SELECT * FROM location_points WHERE trackLocalId = :trackId AND uploadSelectionOrder IS NOT NULL AND uploadedAtEpochSeconds IS NULL ORDER BY uploadSelectionOrder")
    suspend fun selectedPendingPoints(trackId: String): List<LocationPointEntity>

    /**
     * Oldest pending points first; the default of 25 matches the batch size used by the upload
     * methods below.
     */
    @Query("SELECT * FROM location_points WHERE trackLocalId = :trackId AND uploadedAtEpochSeconds IS NULL ORDER BY capturedAtEpochSeconds LIMIT :limit")
    suspend fun pendingPoints(trackId: String, limit: Int = 25): List<LocationPointEntity>

    // The newest pending points, returned oldest first.
    @Query("SELECT * FROM (SELECT * FROM location_points WHERE trackLocalId = :trackId AND uploadedAtEpochSeconds IS NULL ORDER BY capturedAtEpochSeconds DESC LIMIT :limit) ORDER BY capturedAtEpochSeconds")
    suspend fun newestPendingPointsChronological(trackId: String, limit: Int): List<LocationPointEntity>

    /**
     * Counts only unsent points of one track; the batch and acknowledge logic compare this count
     * against the limit and against zero.
     */
    @Query("SELECT COUNT(*) FROM location_points WHERE trackLocalId = :trackId AND uploadedAtEpochSeconds IS NULL")
    suspend fun pendingCount(trackId: String): Int

    @Query("SELECT COUNT(*) FROM location_points WHERE uploadedAtEpochSeconds IS NULL")
    suspend fun totalPendingCount(): Int

    /**
     * DISTINCT yields each track with unsent points once, however many points it has.
     */
    @Query("SELECT DISTINCT trackLocalId FROM location_points WHERE uploadedAtEpochSeconds IS NULL")
    suspend fun trackIdsWithPendingPoints(): List<String>

    /**
     * A stored syncError keeps a stopped track out of this list until markActive, setServerTrack
     * or requestServerCreation clears it.
     */
    @Query("SELECT DISTINCT localId FROM tracks WHERE status = 'STOPPED' AND serverTrackId IS NULL AND syncError IS NULL")
    suspend fun trackIdsNeedingCreation(): List<String>

    /**
     * A name is re-sent only for a track the server already holds, and only while no sync error is
     * stored.
     */
    @Query("SELECT DISTINCT localId FROM tracks WHERE serverTrackId IS NOT NULL AND serverNameSyncPending = 1 AND syncError IS NULL")
    suspend fun trackIdsNeedingNameSync(): List<String>

    /**
     * Sets serverNameSyncPending so the name is sent again once the track is stopped.
     */
    @Query("UPDATE tracks SET status = 'STOPPED', serverNameSyncPending = 1 WHERE localId = :localId")
    suspend fun markStopped(localId: String)

    /**
     * The capture interval in seconds is written into intervalMinutes as given. Any earlier sync
     * error is cleared on restart.
     */
    @Query("UPDATE tracks SET status = 'ACTIVE', syncError = NULL, intervalMinutes = :captureIntervalSeconds, uploadIntervalMinutes = :uploadIntervalMinutes WHERE localId = :localId")
    suspend fun markActive(localId: String, captureIntervalSeconds: Int, uploadIntervalMinutes: Int)

    /**
     * Passing null as message clears the stored error.
     */
    @Query("UPDATE tracks SET syncError = :message, permanentSyncFailure = :permanent WHERE localId = :localId")
    suspend fun setSyncError(localId: String, message: String?, permanent: Boolean)

    @Insert
    suspend fun insertPoint(point: LocationPointEntity): Long

    @Insert
    suspend fun insertTrack(track: TrackEntity)

    /**
     * Overwrites all four fields of the existing row, so a null argument clears that field; it
     * changes nothing until insertSyncSchedule has created the row.
     */
    @Query("UPDATE sync_schedule SET nextAttemptAtEpochMillis = :nextAttemptAtEpochMillis, retryAttempt = :retryAttempt, inFlight = :inFlight, retrySource = :retrySource WHERE id = 1")
    suspend fun updateSyncSchedule(retryAttempt: Int, nextAttemptAtEpochMillis: Long?, retrySource: RetrySource?, inFlight: Boolean)

    /**
     * IGNORE leaves an existing schedule row untouched, so this can run on every start without
     * resetting retry state.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSyncSchedule(schedule: SyncScheduleEntity)

    @Update
    suspend fun updateTrack(track: TrackEntity)

    @Query("UPDATE tracks SET serverNameSyncPending = 0, syncError = NULL WHERE localId = :localId")
    suspend fun markNameSynced(localId: String)

    /**
     * Stores the server identity and clears both the error text and the permanent-failure flag.
     */
    @Query("UPDATE tracks SET serverTrackId = :serverId, writeToken = :writeToken, viewUrl = :viewUrl, syncError = NULL, permanentSyncFailure = 0 WHERE localId = :localId")
    suspend fun setServerTrack(localId: String, serverId: String, writeToken: String, viewUrl: String)

    /**
     * Also clears any earlier failure, so the track can be picked up again by sync.
     */
    @Query("UPDATE tracks SET serverCreationRequested = 1, syncError = NULL, permanentSyncFailure = 0 WHERE localId = :localId")
    suspend fun requestServerCreation(localId: String)

    /**
     * Does not move the selection to another track; deleteTrack does that around this call.
     */
    @Query("DELETE FROM tracks WHERE localId = :localId")
    suspend fun deleteTrackRow(localId: String)

    @Query("SELECT localId FROM tracks ORDER BY createdAtEpochSeconds DESC LIMIT 1")
    suspend fun newestTrackId(): String?

    @Query("UPDATE location_points SET uploadedAtEpochSeconds = :uploadedAt WHERE pointId IN (:pointIds)")
    suspend fun markUploaded(pointIds: List<String>, uploadedAt: Long)

    /**
     * Drops the pinned batch, so the next selectedUploadBatch picks a fresh one.
     */
    @Query("UPDATE location_points SET uploadSelectionOrder = NULL WHERE trackLocalId = :trackId")
    suspend fun clearPointSelection(trackId: String)

    @Query("UPDATE tracks SET selected = 0")
    suspend fun clearSelection()

    /**
     * One statement rewrites every row. With tracks A, B and C, selectOnly(B) leaves only B
     * selected; an unknown id leaves none selected.
     */
    @Query("UPDATE tracks SET selected = CASE WHEN localId = :localId THEN 1 ELSE 0 END")
    suspend fun selectOnly(localId: String)

    @Query("UPDATE tracks SET intervalMinutes = :captureIntervalSeconds, uploadIntervalMinutes = :uploadIntervalMinutes WHERE localId = :localId")
    suspend fun updateIntervals(localId: String, captureIntervalSeconds: Int, uploadIntervalMinutes: Int)

    @Query("UPDATE tracks SET name = :name WHERE localId = :localId")
    suspend fun updateName(localId: String, name: String)

    /**
     * Only a track that the server already holds needs its new name sent on the next sync.
     */
    @Query("UPDATE tracks SET serverNameSyncPending = 1 WHERE localId = :localId AND serverTrackId IS NOT NULL")
    suspend fun markNameSyncPending(localId: String)

    /**
     * Changes nothing when pointId has no row in location_points; a point already selected has its
     * position replaced.
     */
    @Query("UPDATE location_points SET uploadSelectionOrder = :order WHERE pointId = :pointId")
    suspend fun selectPoint(pointId: String, order: Int)

    /**
     * The comparison is strict, so a point whose accuracy equals the maximum passes.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM location_points WHERE trackLocalId = :trackId AND uploadSelectionOrder IS NOT NULL AND uploadedAtEpochSeconds IS NULL AND accuracyDecimeters > :maximumAccuracyDecimeters)")
    suspend fun selectedPendingPointsExceedAccuracy(trackId: String, maximumAccuracyDecimeters: Int): Boolean

    /**
     * Returns the number of rows removed; uploaded points are never removed here, whatever their
     * accuracy.
     */
    @Query("DELETE FROM location_points WHERE trackLocalId = :trackId AND uploadedAtEpochSeconds IS NULL AND accuracyDecimeters > :maximumAccuracyDecimeters")
    suspend fun deletePendingPointsExceedingAccuracy(trackId: String, maximumAccuracyDecimeters: Int): Int

    @Query("UPDATE tracks SET backfillActive = :active WHERE localId = :trackId")
    suspend fun setBackfillActive(trackId: String, active: Boolean)

    @Query("UPDATE tracks SET selectedNewestBatch = :newest WHERE localId = :trackId")
    suspend fun setSelectedNewestBatch(trackId: String, newest: Boolean)

    @Query("UPDATE tracks SET lastUploadedAtEpochSeconds = :uploadedAt WHERE localId = :trackId")
    suspend fun markTrackUploaded(trackId: String, uploadedAt: Long)

    @Transaction
    suspend fun start(
        localId: String,
        captureIntervalSeconds: Int,
        uploadIntervalMinutes: Int,
    ) {
        // The check throws IllegalStateException, which aborts the transaction before the
        // selection changes.
        check(!hasActiveTrack()) { "A track is already active" }
        selectOnly(localId)
        markActive(localId, captureIntervalSeconds, uploadIntervalMinutes)
    }

    @Transaction
    suspend fun qualityCheckedUploadBatch(
        trackId: String,
        limit: Int = 25,
    ): List<LocationPointEntity> {
        // The check must run before the delete; once the poor points are gone, a pinned batch that
        // contained them can no longer be detected.
        val poorAccuracyDecimeters = LocationQualityPolicy.MAX_HORIZONTAL_ACCURACY_DECIMETERS
        val selectedPointChanged = selectedPendingPointsExceedAccuracy(trackId, poorAccuracyDecimeters)
        val dropped = deletePendingPointsExceedingAccuracy(trackId, poorAccuracyDecimeters)
        // The rest of a broken pinned batch is released so that a complete batch is chosen again.
        if (selectedPointChanged) {
            clearPointSelection(trackId)
            setSelectedNewestBatch(trackId, false)
        }
        // When dropping points emptied the queue, the backfill has nothing left to send.
        if (dropped > 0 && pendingCount(trackId) == 0) setBackfillActive(trackId, false)
        return selectedUploadBatch(trackId, limit)
    }

    @Transaction
    suspend fun selectedUploadBatch(
        trackId: String,
        limit: Int = 25,
    ): List<LocationPointEntity> {
        // A pinned batch is returned unchanged, so repeated calls yield the same points until
        // acknowledge clears the selection.
        val currentSelection = selectedPendingPoints(trackId)
        if (currentSelection.isNotEmpty()) return currentSelection
        // Throws IllegalArgumentException if the track row does not exist.
        val selectedTrack = requireNotNull(track(trackId))
        // Take the newest points first when more are pending than fit in one batch, unless a backfill is running.
        val newestFirst = if (selectedTrack.backfillActive) {
            false
        } else {
            // With 40 pending and a limit of 25, the newest 25 are taken; with exactly 25 pending,
            // the oldest 25 are taken.
            pendingCount(trackId) > limit
        }
        val pending = if (newestFirst) {
            newestPendingPointsChronological(trackId, limit)
        } else {
            pendingPoints(trackId, limit)
        }
        // Points are numbered from 0 in chronological order, which selectedPendingPoints later
        // sorts by.
        pending.forEachIndexed { order, point ->
            selectPoint(point.pointId, order)
        }
        // Records whether this batch came from the newest end, which acknowledge reads.
        setSelectedNewestBatch(trackId, newestFirst)
        // Reads back what was stored; with nothing pending this is an empty list and nothing is
        // pinned.
        return selectedPendingPoints(trackId)
    }

    @Transaction
    suspend fun acknowledge(
        trackId: String,
        pointIds: List<String>,
        uploadedAt: Long,
    ) {
        // Only the listed ids are marked, so points not in pointIds stay pending even if they were
        // in the batch.
        markUploaded(pointIds, uploadedAt)
        val acknowledgedTrack = track(trackId)
        clearPointSelection(trackId)
        // Example: after the newest 25 of 40 are acknowledged, backfill turns on, the next batch
        // takes the oldest 15, and acknowledging those empties the queue and turns backfill off.
        // selectedNewestBatch is not reset here; the next selectedUploadBatch rewrites it.
        if (acknowledgedTrack != null && acknowledgedTrack.selectedNewestBatch) {
            setBackfillActive(trackId, true)
        } else if (pendingCount(trackId) == 0) {
            setBackfillActive(trackId, false)
        }
        // Stamps the track with the same time given to the points.
        markTrackUploaded(trackId, uploadedAt)
    }

    /**
     * Returns the stored selected track if there is one; otherwise inserts the draft and returns
     * it as passed.
     */
    @Transaction suspend fun ensureSelected(draft: TrackEntity): TrackEntity {
        val existing = selectedTrack()
        if (existing != null) return existing
        insertTrack(draft)
        return draft
    }

    /**
     * Every track is deselected before the draft is inserted, so the draft's own selected field
     * decides the new selection.
     */
    @Transaction suspend fun replaceSelection(draft: TrackEntity) {
        clearSelection()
        insertTrack(draft)
    }

    @Transaction suspend fun deleteTrack(localId: String, replacementDraft: TrackEntity) {
        // A missing row throws IllegalArgumentException, and an active track throws
        // IllegalStateException; both abort the transaction before anything is deleted.
        val deleted = requireNotNull(track(localId))
        check(deleted.status != TrackStatus.ACTIVE) { "Active tracks cannot be deleted" }
        deleteTrackRow(localId)
        // Deleting an unselected track leaves the current selection as it is.
        if (!deleted.selected) return
        // The newest remaining track takes over the selection; a draft is inserted
        // only when no track is left.
        newestTrackId()?.let { selectOnly(it); return }
        insertTrack(replacementDraft)
    }
}
