/*
 * Uploads locally recorded tracks to the tracking server and tells the caller whether to stop,
 * retry later or report a lasting error. flush holds a mutex so only one pass runs at a time. It
 * orders the track ids and hands each track to syncTrack. syncTrack creates the server track,
 * renames it and uploads its points, in that order. Every failed request goes through failure,
 * which stores the error on the track and uses RetryPolicy to choose between a retry delay and a
 * permanent failure.
 */
package com.elvidor.satellite_location_tracker.sync

import com.elvidor.satellite_location_tracker.data.local.RetrySource
import com.elvidor.satellite_location_tracker.data.local.TrackEntity
import com.elvidor.satellite_location_tracker.data.local.TrackerDao
import com.elvidor.satellite_location_tracker.data.remote.ApiResult
import com.elvidor.satellite_location_tracker.data.remote.CreateTrackRequest
import com.elvidor.satellite_location_tracker.data.remote.RenameTrackRequest
import com.elvidor.satellite_location_tracker.data.remote.TrackingApi
import com.elvidor.satellite_location_tracker.data.remote.reportPointsRequest

import java.time.Clock

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncCoordinator(
    private val dao: TrackerDao,
    private val api: TrackingApi,
    private val network: NetworkState,
    private val retryPolicy: RetryPolicy = RetryPolicy(),
    private val clock: Clock = Clock.systemUTC(),
) {
    private val syncMutex = Mutex()

    /**
     * attempt is the caller's retry count and is passed to RetryPolicy at each failure. A higher
     * count can change the delay it returns.
     */
    internal suspend fun flush(
        attempt: Int = 0,
    ): SyncOutcome = syncMutex.withLock {
        // When offline, no server call is made, and the policy is asked for a delay as if a
        // request had failed.
        if (!network.connected) {
            val delay = retryPolicy.delayMillis(
                attempt = attempt,
                failure = ApiResult.Failure(null, "No network"),
                constrained = network.bandwidthConstrained,
            )!!
            return@withLock SyncOutcome.Retry(delay, RetrySource.LOCAL_BACKOFF)
        }

        // Active track first, then every other track with pending work, without duplicates.
        val activeId = dao.activeTrack()?.localId
        // The `it !in this` check keeps each id only once, at its first position. For example, the
        // active id A followed by the creation list [B, A] gives [A, B].
        val trackIds = buildList {
            if (activeId != null) add(activeId)
            dao.trackIdsNeedingCreation().forEach { if (it !in this) add(it) }
            dao.trackIdsNeedingNameSync().forEach { if (it !in this) add(it) }
            dao.trackIdsWithPendingPoints().forEach { if (it !in this) add(it) }
        }

        // A retry ends the whole pass at once, so later tracks wait for the next flush. A
        // permanent failure only marks its own track, so the loop goes on, and only the first such
        // failure is returned.
        var firstFailure: SyncOutcome.PermanentFailure? = null
        trackIds.forEach { trackId ->
            val track = requireNotNull(dao.track(trackId))
            when (val outcome = syncTrack(track, attempt)) {
                SyncOutcome.Complete -> Unit
                is SyncOutcome.Retry -> return@withLock outcome
                is SyncOutcome.PermanentFailure -> if (firstFailure == null) firstFailure = outcome
            }
        }

        firstFailure ?: SyncOutcome.Complete
    }

    private suspend fun syncTrack(
        initialTrack: TrackEntity,
        attempt: Int,
    ): SyncOutcome {
        var track = initialTrack
        // A track whose stored error was marked permanent is skipped without a network call.
        if (track.permanentSyncFailure) {
            return SyncOutcome.PermanentFailure(track.syncError ?: "Sync is blocked")
        }

        // A track is created on the server when either its server id or its write token is
        // missing. The request carries the track's stored createRequestId.
        if (track.serverTrackId == null || track.writeToken == null) {
            val response = when (
                val result = api.createTrack(
                    CreateTrackRequest(
                        requestId = track.createRequestId,
                        createdAt = track.createdAtEpochSeconds,
                        name = track.name,
                    ),
                )
            ) {
                is ApiResult.Success -> result.value
                is ApiResult.Failure -> return failure(track.localId, result, attempt, RequestPhase.TRACK_SETUP)
            }
            dao.setServerTrack(
                localId = track.localId,
                serverId = response.trackId,
                writeToken = response.writeToken,
                viewUrl = response.viewUrl,
            )
            dao.markTrackUploaded(track.localId, clock.instant().epochSecond)
            // The local copy is updated so the rename and upload steps below get the new id and
            // token without reading the track again.
            track = track.copy(
                serverTrackId = response.trackId,
                writeToken = response.writeToken,
                viewUrl = response.viewUrl,
            )
        }

        // A failed rename uses the TRACK_SETUP phase, the same as creation, and stops before any
        // points are sent.
        if (track.serverNameSyncPending) {
            val serverId = requireNotNull(track.serverTrackId)
            val token = requireNotNull(track.writeToken)
            val result = api.renameTrack(serverId, token, RenameTrackRequest(track.name))
            if (result is ApiResult.Failure) {
                return failure(track.localId, result, attempt, RequestPhase.TRACK_SETUP)
            }
            dao.markNameSynced(track.localId)
        }

        // The loop ends only when the DAO returns an empty batch, so it moves on only if
        // acknowledged points drop out of qualityCheckedUploadBatch.
        while (true) {
            val batch = dao.qualityCheckedUploadBatch(track.localId, REPORT_BATCH_SIZE)
            if (batch.isEmpty()) break
            val serverId = requireNotNull(track.serverTrackId)
            val token = requireNotNull(track.writeToken)
            val response = when (val result = api.reportPoints(serverId, token, reportPointsRequest(batch))) {
                is ApiResult.Success -> result.value
                is ApiResult.Failure -> return failure(track.localId, result, attempt, RequestPhase.LOCATION_UPDATE)
            }
            // Duplicates count as handled. For a batch of 25, 20 accepted plus 5 duplicates
            // passes. 20 plus 3 gives 23, which fails and acknowledges nothing, so the same batch
            // is sent again on a later pass.
            if (response.accepted + response.duplicates != batch.size) {
                return failure(
                    track.localId,
                    ApiResult.Failure(null, "Server did not acknowledge the complete batch"),
                    attempt,
                    RequestPhase.LOCATION_UPDATE,
                )
            }
            val acknowledgedIds = batch.map { it.pointId }
            dao.acknowledge(track.localId, acknowledgedIds, clock.instant().epochSecond)
        }

        return SyncOutcome.Complete
    }

    private suspend fun failure(
        trackId: String,
        result: ApiResult.Failure,
        attempt: Int,
        phase: RequestPhase,
    ): SyncOutcome {
        val delay = retryPolicy.delayMillis(attempt, result, network.bandwidthConstrained)
        val issue = SyncIssue.from(result, phase, delay).encode()
        // A null delay from the policy means no retry. It is stored with the error as a permanent
        // failure for this track.
        val permanentTrackIssue = delay == null
        dao.setSyncError(trackId, issue, permanentTrackIssue)
        return if (delay == null) {
            SyncOutcome.PermanentFailure(issue)
        } else {
            // The source is SERVER_RETRY_AFTER whenever the server sent retryAfterMillis, even
            // though the delay value itself still comes from the policy.
            SyncOutcome.Retry(
                delayMillis = delay,
                source = if (result.retryAfterMillis != null) RetrySource.SERVER_RETRY_AFTER else RetrySource.LOCAL_BACKOFF,
            )
        }
    }

    private companion object {
        /**
         * This is the most points sent in one reportPoints request.
         */
        const val REPORT_BATCH_SIZE = 25
    }
}
