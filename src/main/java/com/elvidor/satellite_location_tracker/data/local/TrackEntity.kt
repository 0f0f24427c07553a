/*
 * Room row for one track in the tracks table, keyed by localId, holding capture and upload
 * intervals, lifecycle status, server identifiers and sync state.
 */
package com.elvidor.satellite_location_tracker.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row built from only the three required fields is a selected DRAFT that captures every 30
 * seconds and uploads every 5 minutes, with an empty name and no server data.
 */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey val localId: String,
    val createRequestId: String,
    val createdAtEpochSeconds: Long,
    // Seconds since MIGRATION_4_5; the column kept its old name.
    @ColumnInfo(name = "intervalMinutes") val captureIntervalSeconds: Int = 30,
    val uploadIntervalMinutes: Int = 5,
    val status: TrackStatus = TrackStatus.DRAFT,
    val selected: Boolean = true,
    val serverTrackId: String? = null,
    val writeToken: String? = null,
    val viewUrl: String? = null,
    val lastUploadedAtEpochSeconds: Long? = null,
    val syncError: String? = null,
    val permanentSyncFailure: Boolean = false,
    val backfillActive: Boolean = false,
    val selectedNewestBatch: Boolean = false,
    val name: String = "",
    val serverCreationRequested: Boolean = false,
    val serverNameSyncPending: Boolean = false,
)
