/*
 * Manages the lifecycle of tracks and stores their location points through TrackerDao, with an
 * optional TrackingApi used only to delete tracks that already have a server id. Each lifecycle
 * change takes the shared mutationMutex, so a check such as "no active track" and the DAO write
 * after it happen as one step. Delete is the exception: it marks the id in deletingTrackIds under
 * the lock, releases the lock for the network call, then locks again to delete locally and again
 * to clear the mark. Points are stored as scaled integers: seconds, degrees times 10^7 and
 * decimeters.
 */
package com.elvidor.satellite_location_tracker.data

import com.elvidor.satellite_location_tracker.data.local.LocationPointEntity
import com.elvidor.satellite_location_tracker.data.local.TrackEntity
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackSummary
import com.elvidor.satellite_location_tracker.data.local.TrackerDao
import com.elvidor.satellite_location_tracker.data.local.requireValidTrackName
import com.elvidor.satellite_location_tracker.data.remote.ApiResult
import com.elvidor.satellite_location_tracker.data.remote.TrackingApi
import java.time.Clock
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TrackRepository(
    private val dao: TrackerDao,
    private val clock: Clock = Clock.systemUTC(),
    private val api: TrackingApi? = null,
    private val newId: () -> String = { UUID.randomUUID().toString() }
) : Tracks {
    // Kotlin's Mutex is not reentrant, so code running under withLock must not call another method
    // here that also takes it.
    private val mutationMutex = Mutex()
    // Only read or changed while mutationMutex is held; it lets start, select and a second delete
    // refuse a track whose delete is still in flight.
    private val deletingTrackIds = mutableSetOf<String>()

    override fun observeSelected(): Flow<TrackSummary?> = dao.observeSelectedTrack()
    override fun observeAll(): Flow<List<TrackSummary>> = dao.observeTracks()

    // A fresh draft with new ids is built on every call; this path does not take mutationMutex.
    override suspend fun ensureDraft(): TrackEntity =
        dao.ensureSelected(newDraft())

    override suspend fun start(localId: String, captureIntervalSeconds: Int, uploadIntervalMinutes: Int): Unit =
        mutationMutex.withLock {
            require(captureIntervalSeconds in 30..3600) {
                "Capture interval must be between 30 and 3600 seconds"
            }
            require(uploadIntervalMinutes in 1..60) {
                "Upload interval must be between 1 and 60 minutes"
            }

            val track = dao.track(localId)
            requireNotNull(track)
            // Starting checks status rather than calling activeTrack, so an active track only
            // blocks restarting itself here.
            check(track.status != TrackStatus.ACTIVE) { "Track is already active" }
            check(localId !in deletingTrackIds) { "Track deletion is in progress" }
            dao.start(
                localId = localId,
                captureIntervalSeconds = captureIntervalSeconds,
                uploadIntervalMinutes = uploadIntervalMinutes
            )
        }

    override suspend fun stop(): Unit = mutationMutex.withLock {
        // When no track is active this does nothing and does not throw.
        dao.activeTrack()?.let { dao.markStopped(it.localId) }
    }

    override suspend fun createNew(): TrackEntity = mutationMutex.withLock {
        check(dao.activeTrack() == null) { "Stop tracking before creating a new track" }
        newDraft().also { track ->
            dao.replaceSelection(track)
        }
    }

    override suspend fun createNew(name: String): TrackEntity = mutationMutex.withLock {
        requireValidTrackName(name)
        check(dao.activeTrack() == null) { "Stop tracking before creating a new track" }
        // The name is validated before the active check, so a bad name is rejected even while
        // tracking.
        newDraft().copy(name = name).also { track ->
            dao.replaceSelection(track)
        }
    }

    override suspend fun rename(localId: String, name: String): Unit = mutationMutex.withLock {
        requireValidTrackName(name)
        val track = dao.track(localId)
        requireNotNull(track)
        check(track.status != TrackStatus.ACTIVE) { "Stop tracking before renaming a track" }
        dao.updateName(localId = localId, name = name)
        // The rename is flagged for a later name sync.
        dao.markNameSyncPending(localId)
    }

    override suspend fun select(localId: String): Unit = mutationMutex.withLock {
        check(dao.activeTrack() == null) { "Cannot switch tracks while tracking" }
        val track = dao.track(localId)
        requireNotNull(track)
        check(track.status != TrackStatus.ACTIVE)
        check(localId !in deletingTrackIds) { "Track deletion is in progress" }
        dao.selectOnly(localId)
    }

    override suspend fun delete(localId: String): TrackDeletionResult {
        val track = mutationMutex.withLock {
            // return@delete leaves delete from inside the lambda, and withLock still releases the
            // lock; a missing track is reported as already Deleted.
            val found = dao.track(localId) ?: return@delete TrackDeletionResult.Deleted
            if (found.status == TrackStatus.ACTIVE) return@delete TrackDeletionResult.ActiveTrack
            // add returns false when the id is already present, so a concurrent second delete gets
            // InProgress instead of issuing a second request.
            if (!deletingTrackIds.add(localId)) return@delete TrackDeletionResult.InProgress
            found
        }

        return try {
            val serverId = track.serverTrackId
            if (serverId == null) {
                // NonCancellable lets the local delete and its replacement draft complete even if
                // the caller is cancelled after the decision was made.
                withContext(NonCancellable) {
                    mutationMutex.withLock {
                        dao.deleteTrack(localId = localId, replacementDraft = newDraft())
                    }
                }
                TrackDeletionResult.Deleted
            } else {
                val token = track.writeToken
                    ?: return TrackDeletionResult.Failed(retryable = false, diagnostic = "Delete setup missing")
                val response = api
                    ?.deleteTrack(trackId = serverId, token = token)
                    ?: return TrackDeletionResult.Failed(retryable = false, diagnostic = "Delete API unavailable")
                // Any result other than Failure counts as success and removes the track locally.
                when (response) {
                    is ApiResult.Failure -> {
                        // Status code wins over exception category, which wins over the Network
                        // fallback; for example, a 404 gives "Delete failed · HTTP 404".
                        val message = when {
                            response.statusCode != null -> "Delete failed · HTTP ${response.statusCode}"
                            response.exceptionCategory != null -> "Delete failed · ${response.exceptionCategory}"
                            else -> "Delete failed · Network"
                        }
                        TrackDeletionResult.Failed(response.retryable, message)
                    }

                    else -> {
                        withContext(NonCancellable) {
                            mutationMutex.withLock {
                                dao.deleteTrack(localId = localId, replacementDraft = newDraft())
                            }
                        }
                        TrackDeletionResult.Deleted
                    }
                }
            }
        } finally {
            // Needed because withLock suspends and would otherwise throw at once in a cancelled
            // coroutine, leaving the id stuck in deletingTrackIds.
            withContext(NonCancellable) {
                mutationMutex.withLock {
                    deletingTrackIds.remove(localId)
                }
            }
        }
    }

    override suspend fun updateIntervals(
        localId: String,
        captureIntervalSeconds: Int,
        uploadIntervalMinutes: Int
    ) {
        // Uses the same ranges as start but runs without mutationMutex and without a status check.
        require(captureIntervalSeconds in 30..3600 && uploadIntervalMinutes in 1..60)
        dao.updateIntervals(localId, captureIntervalSeconds, uploadIntervalMinutes)
    }

    suspend fun saveLocation(
        trackId: String,
        capturedAtMillis: Long,
        latitude: Double,
        longitude: Double,
        altitudeMeters: Double?,
        accuracyMeters: Float?
    ): Boolean {
        // A NaN coordinate fails these range checks and is rejected with IllegalArgumentException.
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        // A rejected fix returns false without writing anything.
        if (!LocationQualityPolicy.acceptsHorizontalAccuracy(accuracyMeters)) return false
        // A row id of -1 from insertPoint is reported as false, meaning nothing was stored. Worked
        // values: 12_345 ms becomes 12 s, 52.5 degrees becomes 525_000_000, 123.4 m becomes 1_234
        // dm and 4.56f m becomes 46 dm. Altitude is clamped to between -10 km and 100 km, and
        // non-finite accuracy becomes null.
        return dao.insertPoint(
            LocationPointEntity(
                pointId = newId(),
                trackLocalId = trackId,
                capturedAtEpochSeconds = capturedAtMillis / 1_000,
                latitudeE7 = (latitude * 10_000_000).roundToInt(),
                longitudeE7 = (longitude * 10_000_000).roundToInt(),
                altitudeDecimeters = altitudeMeters
                    ?.times(10)
                    ?.roundToInt()
                    ?.coerceIn(-100_000, 1_000_000),
                accuracyDecimeters = accuracyMeters
                    ?.takeIf(Float::isFinite)
                    ?.times(10)
                    ?.roundToInt()
                    ?.coerceIn(0, 10_000_000)
            )
        ) != -1L
    }

    // The two newId calls give the draft a local id and a separate create request id; the creation
    // time comes from the injected clock, in epoch seconds.
    private fun newDraft(): TrackEntity =
        TrackEntity(
            localId = newId(),
            createRequestId = newId(),
            createdAtEpochSeconds = clock.instant().epochSecond
        )
}
