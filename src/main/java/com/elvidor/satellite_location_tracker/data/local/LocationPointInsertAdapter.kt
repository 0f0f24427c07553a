/*
 * Builds the Room insert statement for one location point and binds its fields in the same column
 * order as the SQL. INSERT OR IGNORE makes SQLite skip a row that breaks a uniqueness constraint
 * rather than fail or replace it.
 */
package com.elvidor.satellite_location_tracker.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocationPointInsertAdapter : EntityInsertAdapter<LocationPointEntity>() {
    override fun createQuery(): String =
        "INSERT OR IGNORE INTO `location_points` (" +
            "`pointId`,`trackLocalId`,`capturedAtEpochSeconds`,`latitudeE7`,`longitudeE7`," +
            "`altitudeDecimeters`,`accuracyDecimeters`,`uploadedAtEpochSeconds`,`uploadSelectionOrder`" +
            ") VALUES (?,?,?,?,?,?,?,?,?)"

    /**
     * Indexes are 1-based and match the column list in createQuery. Each nullable field binds SQL
     * NULL when absent, so a stale value from an earlier bind never carries over.
     */
    override fun bind(statement: SQLiteStatement, entity: LocationPointEntity) {
        statement.bindText(1, entity.pointId)
        statement.bindText(2, entity.trackLocalId)
        statement.bindLong(3, entity.capturedAtEpochSeconds)
        statement.bindLong(4, entity.latitudeE7.toLong())
        statement.bindLong(5, entity.longitudeE7.toLong())
        entity.altitudeDecimeters?.let { statement.bindLong(6, it.toLong()) } ?: statement.bindNull(6)
        entity.accuracyDecimeters?.let { statement.bindLong(7, it.toLong()) } ?: statement.bindNull(7)
        entity.uploadedAtEpochSeconds?.let { statement.bindLong(8, it) } ?: statement.bindNull(8)
        entity.uploadSelectionOrder?.let { statement.bindLong(9, it.toLong()) } ?: statement.bindNull(9)
    }
}
