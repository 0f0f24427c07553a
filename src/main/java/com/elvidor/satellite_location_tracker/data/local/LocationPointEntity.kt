/*
 * Room row for one captured location point that belongs to a track; deleting the parent
 * TrackEntity row also deletes its points.
 */
package com.elvidor.satellite_location_tracker.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one point per track for each capturedAtEpochSeconds, so a second
 * insert at the same second for that track conflicts.
 */
@Entity(
    tableName = "location_points",
    foreignKeys = [
        ForeignKey(
            entity = TrackEntity::class,
            parentColumns = ["trackLocalId"],
            childColumns = ["trackLocalId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index(value = ["trackLocalId", "capturedAtEpochSeconds"], unique = true), Index(value = ["trackLocalId"]), Index(value = ["uploadSelectionOrder"]), Index(value = ["trackLocalId", "uploadSelectionOrder"])],
)
data class LocationPointEntity(
    @PrimaryKey val pointId: String,
    val trackLocalId: String,
    val capturedAtEpochSeconds: Long,
    val latitudeE7: Int,
    val longitudeE7: Int,
    val altitudeDecimeters: Int?,
    val accuracyDecimeters: Int?,
    val uploadedAtEpochSeconds: Long? = null,
    val uploadSelectionOrder: Int? = null,
)
