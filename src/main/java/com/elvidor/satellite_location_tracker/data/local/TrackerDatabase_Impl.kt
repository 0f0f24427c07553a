/*
 * Defines the tracker's Room database: it creates the SQLite schema for the tracks,
 * location_points and sync_schedule tables, checks an opened database file against that expected
 * schema, and hands out one lazily built DAO. Room calls createOpenDelegate on open. Its
 * createAllTables runs for a new file, onValidateSchema compares each table's columns, foreign
 * keys and indices, and onOpen turns on foreign keys before starting the invalidation tracker. The
 * same three table names are repeated in dropAllTables, createInvalidationTracker and
 * clearAllTables. A new table must therefore be added in all of those places, in createAllTables
 * and in the validation.
 */
package com.elvidor.satellite_location_tracker.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import kotlin.Lazy

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class TrackerDatabase_Impl : TrackerDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even concurrent first calls to trackerDao build only
   * one TrackerDao_Impl, and every later call returns that same object.
   */
  private val _trackerDao: Lazy<TrackerDao> = lazy {
    TrackerDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 5. The first hash string is also written into room_master_table by
    // createAllTables, so any schema change has to update both places together with the expected
    // tables in onValidateSchema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "20f81b79e7a720d08371c9fda3c7910f", "8ded2463917a4770e0daa40979378008") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every DEFAULT clause here (5 for uploadIntervalMinutes, 0 for the flag columns, '' for
        // name) must match the default text given to the matching TableInfo.Column in
        // onValidateSchema, or validation reports this table as mismatched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`localId` TEXT NOT NULL, `createRequestId` TEXT NOT NULL, `createdAtEpochSeconds` INTEGER NOT NULL, `intervalMinutes` INTEGER NOT NULL, `uploadIntervalMinutes` INTEGER NOT NULL DEFAULT 5, `status` TEXT NOT NULL, `selected` INTEGER NOT NULL, `serverTrackId` TEXT, `writeToken` TEXT, `viewUrl` TEXT, `lastUploadedAtEpochSeconds` INTEGER, `syncError` TEXT, `permanentSyncFailure` INTEGER NOT NULL, `backfillActive` INTEGER NOT NULL DEFAULT 0, `selectedNewestBatch` INTEGER NOT NULL DEFAULT 0, `name` TEXT NOT NULL DEFAULT '', `serverCreationRequested` INTEGER NOT NULL DEFAULT 0, `serverNameSyncPending` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`localId`))")
        // The unique index makes SQLite reject a second track row carrying a createRequestId that
        // is already stored.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tracks_createRequestId` ON `tracks` (`createRequestId`)")
        // ON DELETE CASCADE removes a track's points when the track row is deleted. This only
        // happens while foreign keys are enabled, which onOpen sets for each connection.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `location_points` (`pointId` TEXT NOT NULL, `trackLocalId` TEXT NOT NULL, `capturedAtEpochSeconds` INTEGER NOT NULL, `latitudeE7` INTEGER NOT NULL, `longitudeE7` INTEGER NOT NULL, `altitudeDecimeters` INTEGER, `accuracyDecimeters` INTEGER, `uploadedAtEpochSeconds` INTEGER, `uploadSelectionOrder` INTEGER, PRIMARY KEY(`pointId`), FOREIGN KEY(`trackLocalId`) REFERENCES `tracks`(`localId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_points_trackLocalId` ON `location_points` (`trackLocalId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_location_points_pointId` ON `location_points` (`pointId`)")
        // Column order matters here: the index serves filters or sorts that lead with
        // uploadedAtEpochSeconds and then capturedAtEpochSeconds, but not a lookup on
        // capturedAtEpochSeconds alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_points_uploadedAtEpochSeconds_capturedAtEpochSeconds` ON `location_points` (`uploadedAtEpochSeconds`, `capturedAtEpochSeconds`)")
        // nextAttemptAtEpochMillis is kept in milliseconds, unlike the epoch-second columns in the
        // other two tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_schedule` (`id` INTEGER NOT NULL, `retryAttempt` INTEGER NOT NULL, `nextAttemptAtEpochMillis` INTEGER, `retrySource` TEXT, `inFlight` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps room_master_table at a single row even if this
        // runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '20f81b79e7a720d08371c9fda3c7910f')")
      }

      // Only the three entity tables are dropped; room_master_table stays in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `location_points`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_schedule`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite enables foreign key enforcement per connection and leaves it off by default. This
        // line must run on every open, or deleting a track would leave its location_points rows
        // behind. The invalidation tracker is set up only after this.
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Before migrations run, Room removes its full-text sync triggers. None of the tables
        // created here is a full-text table, and the shadow table map is empty.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, this builds the expected TableInfo, reads the actual one from the
      // connection, and returns on the first mismatch. The failure message lists both versions,
      // and tables later in the order are not checked. Success requires all three tables to match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTracks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, not-null, position in the primary key (1 for localId,
        // 0 for every column outside the key), default value as SQL text, and origin.
        _columnsTracks.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("createRequestId", TableInfo.Column("createRequestId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("createdAtEpochSeconds", TableInfo.Column("createdAtEpochSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("intervalMinutes", TableInfo.Column("intervalMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default "5" is compared as text against the DEFAULT 5 clause in createAllTables.
        _columnsTracks.put("uploadIntervalMinutes", TableInfo.Column("uploadIntervalMinutes", "INTEGER", true, 0, "5", TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("selected", TableInfo.Column("selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("serverTrackId", TableInfo.Column("serverTrackId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("writeToken", TableInfo.Column("writeToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("viewUrl", TableInfo.Column("viewUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("lastUploadedAtEpochSeconds", TableInfo.Column("lastUploadedAtEpochSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("syncError", TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("permanentSyncFailure", TableInfo.Column("permanentSyncFailure", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("backfillActive", TableInfo.Column("backfillActive", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("selectedNewestBatch", TableInfo.Column("selectedNewestBatch", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("name", TableInfo.Column("name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("serverCreationRequested", TableInfo.Column("serverCreationRequested", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("serverNameSyncPending", TableInfo.Column("serverNameSyncPending", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTracks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTracks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index equality covers the name, the uniqueness flag, the column list and the sort order,
        // so dropping UNIQUE from the CREATE INDEX would fail validation.
        _indicesTracks.add(TableInfo.Index("index_tracks_createRequestId", true, listOf("createRequestId"), listOf("ASC")))
        val _infoTracks: TableInfo = TableInfo("tracks", _columnsTracks, _foreignKeysTracks, _indicesTracks)
        val _existingTracks: TableInfo = read(connection, "tracks")
        // For example, an older database file that has no serverNameSyncPending column yields a
        // different column map, and opening the database fails with the tracks message.
        if (!_infoTracks.equals(_existingTracks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracks(com.elvidor.satellite_location_tracker.data.local.TrackEntity).
              | Expected:
              |""".trimMargin() + _infoTracks + """

              | Found:
              |""".trimMargin() + _existingTracks)
        }
        val _columnsLocationPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocationPoints.put("pointId", TableInfo.Column("pointId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPoints.put("trackLocalId", TableInfo.Column("trackLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPoints.put("capturedAtEpochSeconds", TableInfo.Column("capturedAtEpochSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPoints.put("latitudeE7", TableInfo.Column("latitudeE7", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPoints.put("longitudeE7", TableInfo.Column("longitudeE7", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPoints.put("altitudeDecimeters", TableInfo.Column("altitudeDecimeters", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPoints.put("accuracyDecimeters", TableInfo.Column("accuracyDecimeters", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPoints.put("uploadedAtEpochSeconds", TableInfo.Column("uploadedAtEpochSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPoints.put("uploadSelectionOrder", TableInfo.Column("uploadSelectionOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocationPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the on-delete action, the on-update action, then
        // the local and referenced columns. They must mirror the FOREIGN KEY clause in
        // createAllTables.
        _foreignKeysLocationPoints.add(TableInfo.ForeignKey("tracks", "CASCADE", "NO ACTION", listOf("trackLocalId"), listOf("localId")))
        val _indicesLocationPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLocationPoints.add(TableInfo.Index("index_location_points_trackLocalId", false, listOf("trackLocalId"), listOf("ASC")))
        _indicesLocationPoints.add(TableInfo.Index("index_location_points_pointId", true, listOf("pointId"), listOf("ASC")))
        _indicesLocationPoints.add(TableInfo.Index("index_location_points_uploadedAtEpochSeconds_capturedAtEpochSeconds", false, listOf("uploadedAtEpochSeconds", "capturedAtEpochSeconds"), listOf("ASC", "ASC")))
        val _infoLocationPoints: TableInfo = TableInfo("location_points", _columnsLocationPoints, _foreignKeysLocationPoints, _indicesLocationPoints)
        val _existingLocationPoints: TableInfo = read(connection, "location_points")
        if (!_infoLocationPoints.equals(_existingLocationPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |location_points(com.elvidor.satellite_location_tracker.data.local.LocationPointEntity).
              | Expected:
              |""".trimMargin() + _infoLocationPoints + """

              | Found:
              |""".trimMargin() + _existingLocationPoints)
        }
        // sync_schedule declares no foreign keys or indices, so empty sets are compared against
        // what is read from the file.
        val _columnsSyncSchedule: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncSchedule.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncSchedule.put("retryAttempt", TableInfo.Column("retryAttempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncSchedule.put("nextAttemptAtEpochMillis", TableInfo.Column("nextAttemptAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncSchedule.put("retrySource", TableInfo.Column("retrySource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncSchedule.put("inFlight", TableInfo.Column("inFlight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncSchedule: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncSchedule: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncSchedule: TableInfo = TableInfo("sync_schedule", _columnsSyncSchedule, _foreignKeysSyncSchedule, _indicesSyncSchedule)
        val _existingSyncSchedule: TableInfo = read(connection, "sync_schedule")
        if (!_infoSyncSchedule.equals(_existingSyncSchedule)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_schedule(com.elvidor.satellite_location_tracker.data.local.SyncScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoSyncSchedule + """

              | Found:
              |""".trimMargin() + _existingSyncSchedule)
        }
        // A null message goes with the valid result; only a mismatch carries text.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // With no shadow tables or views, the tracker watches just the three named tables. Writes to
    // any of them notify observers of queries that read those tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tracks", "location_points", "sync_schedule")
  }

  public override fun clearAllTables() {
    // This deletes the rows in all three tables and keeps their schema and room_master_table.
    super.performClear(true, "tracks", "location_points", "sync_schedule")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // TrackerDao_Impl reports which type converters the DAO needs, and Room expects those
    // converters to be supplied when the database is built.
    _typeConvertersMap.put(TrackerDao::class, TrackerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations exist, so moving an older file to version 5 depends on the migrations
   * handed to the database builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the single lazily built DAO held in _trackerDao.
   */
  public override fun trackerDao(): TrackerDao = _trackerDao.value
}
