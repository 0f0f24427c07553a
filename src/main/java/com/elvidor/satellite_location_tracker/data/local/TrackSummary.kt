/*
 * Read model of one track that joins its stored settings, server sync state, error flags and point
 * counts. The fields with defaults can be left out when it is built, which gives zero counts, an
 * empty name and false flags.
 */
package com.elvidor.satellite_location_tracker.data.local

data class TrackSummary(
    val localId: String,
    val createRequestId: String,
    val createdAtEpochSeconds: Long,
    val captureIntervalSeconds: Int,
    val uploadIntervalMinutes: Int,
    val status: TrackStatus,
    val selected: Boolean,
    val serverTrackId: String?,
    val writeToken: String?,
    val viewUrl: String?,
    val lastUploadedAtEpochSeconds: Long?,
    val syncError: String?,
    val permanentSyncFailure: Boolean,
    val backfillActive: Boolean = false,
    val selectedNewestBatch: Boolean = false,
    val pointCount: Int = 0,
    val unsentCount: Int = 0,
    val lastCapturedAtEpochSeconds: Long? = null,
    val name: String = "",
    val serverCreationRequested: Boolean = false,
    val serverNameSyncPending: Boolean = false,
)
