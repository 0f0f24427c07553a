/*
 * Contract for creating, selecting, renaming, recording and deleting tracks, with flows for
 * observation and suspend calls for changes.
 */
package com.elvidor.satellite_location_tracker.data

import com.elvidor.satellite_location_tracker.data.local.TrackEntity
import com.elvidor.satellite_location_tracker.data.local.TrackSummary
import kotlinx.coroutines.flow.Flow

interface Tracks {
    fun observeSelected(): Flow<TrackSummary?>
    fun observeAll(): Flow<List<TrackSummary>>

    suspend fun ensureDraft(): TrackEntity
    suspend fun createNew(): TrackEntity
    /**
     * Renames the new draft only for a non-empty name and returns a copy carrying that name.
     */
    suspend fun createNew(name: String): TrackEntity =
        createNew().also { draft -> if (name.isNotEmpty()) rename(draft.localId, name) }
            .copy(name = name)
    suspend fun select(localId: String)
    /**
     * Does nothing unless overridden.
     */
    suspend fun rename(localId: String, name: String) = Unit
    suspend fun start(
        localId: String,
        captureIntervalSeconds: Int,
        uploadIntervalMinutes: Int,
    )
    suspend fun updateIntervals(
        localId: String,
        captureIntervalSeconds: Int,
        uploadIntervalMinutes: Int,
    ) = Unit
    /**
     * Without an override, deletion always fails as non-retryable.
     */
    suspend fun delete(localId: String): TrackDeletionResult =
        TrackDeletionResult.Failed(retryable = false, diagnostic = "Delete unavailable")
    suspend fun stop()
}
