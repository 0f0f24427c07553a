package com.elvidor.satellite_location_tracker.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class TrackerDao_Impl(
  __db: RoomDatabase,
) : TrackerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity>

  private val __insertAdapterOfLocationPointEntity: EntityInsertAdapter<LocationPointEntity>

  private val __insertAdapterOfSyncScheduleEntity: EntityInsertAdapter<SyncScheduleEntity>

  private val __updateAdapterOfTrackEntity: EntityDeleteOrUpdateAdapter<TrackEntity>

  private val __converters: Converters = Converters()
  init {
    this.__db = __db
    this.__insertAdapterOfTrackEntity = object : EntityInsertAdapter<TrackEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `tracks` (`localId`,`createRequestId`,`createdAtEpochSeconds`,`intervalMinutes`,`uploadIntervalMinutes`,`status`,`selected`,`serverTrackId`,`writeToken`,`viewUrl`,`lastUploadedAtEpochSeconds`,`syncError`,`permanentSyncFailure`,`backfillActive`,`selectedNewestBatch`,`name`,`serverCreationRequested`,`serverNameSyncPending`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        __bindTrackEntity(statement, entity)
      }
    }
    // Points go through the project's own adapter: INSERT OR IGNORE, so a repeated pointId
    // returns -1 instead of throwing.
    this.__insertAdapterOfLocationPointEntity = LocationPointInsertAdapter()
    this.__insertAdapterOfSyncScheduleEntity = object : EntityInsertAdapter<SyncScheduleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `sync_schedule` (`id`,`retryAttempt`,`nextAttemptAtEpochMillis`,`retrySource`,`inFlight`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncScheduleEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.retryAttempt.toLong())
        __bindLongOrNull(statement, 3, entity.nextAttemptAtEpochMillis)
        __bindTextOrNull(statement, 4, __converters.retrySourceToString(entity.retrySource))
        statement.bindLong(5, if (entity.inFlight) 1L else 0L)
      }
    }
    this.__updateAdapterOfTrackEntity = object : EntityDeleteOrUpdateAdapter<TrackEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `tracks` SET `localId` = ?,`createRequestId` = ?,`createdAtEpochSeconds` = ?,`intervalMinutes` = ?,`uploadIntervalMinutes` = ?,`status` = ?,`selected` = ?,`serverTrackId` = ?,`writeToken` = ?,`viewUrl` = ?,`lastUploadedAtEpochSeconds` = ?,`syncError` = ?,`permanentSyncFailure` = ?,`backfillActive` = ?,`selectedNewestBatch` = ?,`name` = ?,`serverCreationRequested` = ?,`serverNameSyncPending` = ? WHERE `localId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        __bindTrackEntity(statement, entity)
        statement.bindText(19, entity.localId)
      }
    }
  }

  public override suspend fun insertPoint(point: LocationPointEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLocationPointEntity.insertAndReturnId(_connection, point)
    _result
  }

  public override suspend fun insertTrack(track: TrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackEntity.insert(_connection, track)
  }

  public override suspend fun insertSyncSchedule(schedule: SyncScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncScheduleEntity.insert(_connection, schedule)
  }

  public override suspend fun updateTrack(track: TrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTrackEntity.handle(_connection, track)
  }

  public override suspend fun start(
    localId: String,
    captureIntervalSeconds: Int,
    uploadIntervalMinutes: Int,
  ): Unit = performInTransactionSuspending(__db) {
    super@TrackerDao_Impl.start(localId, captureIntervalSeconds, uploadIntervalMinutes)
  }

  public override suspend fun qualityCheckedUploadBatch(trackId: String, limit: Int): List<LocationPointEntity> = performInTransactionSuspending(__db) {
    super@TrackerDao_Impl.qualityCheckedUploadBatch(trackId, limit)
  }

  public override suspend fun selectedUploadBatch(trackId: String, limit: Int): List<LocationPointEntity> = performInTransactionSuspending(__db) {
    super@TrackerDao_Impl.selectedUploadBatch(trackId, limit)
  }

  public override suspend fun acknowledge(
    trackId: String,
    pointIds: List<String>,
    uploadedAt: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@TrackerDao_Impl.acknowledge(trackId, pointIds, uploadedAt)
  }

  public override suspend fun ensureSelected(draft: TrackEntity): TrackEntity = performInTransactionSuspending(__db) {
    super@TrackerDao_Impl.ensureSelected(draft)
  }

  public override suspend fun replaceSelection(draft: TrackEntity): Unit = performInTransactionSuspending(__db) {
    super@TrackerDao_Impl.replaceSelection(draft)
  }

  public override suspend fun deleteTrack(localId: String, replacementDraft: TrackEntity): Unit = performInTransactionSuspending(__db) {
    super@TrackerDao_Impl.deleteTrack(localId, replacementDraft)
  }

  public override fun observeTracks(): Flow<List<TrackSummary>> {
    val _sql: String = "SELECT t.*, (SELECT COUNT(*) FROM location_points p WHERE p.trackLocalId = t.localId) AS pointCount, (SELECT COUNT(*) FROM location_points p WHERE p.trackLocalId = t.localId AND p.uploadedAtEpochSeconds IS NULL) AS unsentCount, (SELECT MAX(p.capturedAtEpochSeconds) FROM location_points p WHERE p.trackLocalId = t.localId) AS lastCapturedAtEpochSeconds FROM tracks t ORDER BY t.createdAtEpochSeconds DESC"
    return createFlow(__db, false, arrayOf("location_points", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<TrackSummary> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readTrackSummary(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSelectedTrack(): Flow<TrackSummary?> {
    val _sql: String = "SELECT t.*, (SELECT COUNT(*) FROM location_points p WHERE p.trackLocalId = t.localId) AS pointCount, (SELECT COUNT(*) FROM location_points p WHERE p.trackLocalId = t.localId AND p.uploadedAtEpochSeconds IS NULL) AS unsentCount, (SELECT MAX(p.capturedAtEpochSeconds) FROM location_points p WHERE p.trackLocalId = t.localId) AS lastCapturedAtEpochSeconds FROM tracks t WHERE t.selected = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("location_points", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) __readTrackSummary(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSyncSchedule(): Flow<SyncScheduleEntity?> {
    val _sql: String = "SELECT * FROM sync_schedule WHERE id = 1"
    return createFlow(__db, false, arrayOf("sync_schedule")) { _connection ->
      __querySyncSchedule(_connection, _sql)
    }
  }

  public override suspend fun selectedTrack(): TrackEntity? =
      __queryTrack("SELECT * FROM tracks WHERE selected = 1 LIMIT 1") { }

  public override suspend fun track(localId: String): TrackEntity? =
      __queryTrack("SELECT * FROM tracks WHERE localId = ?") { _stmt -> _stmt.bindText(1, localId) }

  public override suspend fun activeTrack(): TrackEntity? =
      __queryTrack("SELECT * FROM tracks WHERE status = 'ACTIVE' LIMIT 1") { }

  public override suspend fun hasActiveTrack(): Boolean =
      __queryLong("SELECT EXISTS(SELECT 1 FROM tracks WHERE status = 'ACTIVE')") { } != 0L

  public override suspend fun syncSchedule(): SyncScheduleEntity? {
    val _sql: String = "SELECT * FROM sync_schedule WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      __querySyncSchedule(_connection, _sql)
    }
  }

  public override suspend fun selectedPendingPoints(trackId: String): List<LocationPointEntity> =
      __queryPoints("SELECT * FROM location_points WHERE trackLocalId = ? AND uploadSelectionOrder IS NOT NULL AND uploadedAtEpochSeconds IS NULL ORDER BY uploadSelectionOrder") { _stmt ->
        _stmt.bindText(1, trackId)
      }

  public override suspend fun pendingPoints(trackId: String, limit: Int): List<LocationPointEntity> =
      __queryPoints("SELECT * FROM location_points WHERE trackLocalId = ? AND uploadedAtEpochSeconds IS NULL ORDER BY capturedAtEpochSeconds LIMIT ?") { _stmt ->
        _stmt.bindText(1, trackId)
        _stmt.bindLong(2, limit.toLong())
      }

  public override suspend fun newestPendingPointsChronological(trackId: String, limit: Int): List<LocationPointEntity> =
      __queryPoints("SELECT * FROM (SELECT * FROM location_points WHERE trackLocalId = ? AND uploadedAtEpochSeconds IS NULL ORDER BY capturedAtEpochSeconds DESC LIMIT ?) ORDER BY capturedAtEpochSeconds") { _stmt ->
        _stmt.bindText(1, trackId)
        _stmt.bindLong(2, limit.toLong())
      }

  public override suspend fun pendingCount(trackId: String): Int =
      __queryLong("SELECT COUNT(*) FROM location_points WHERE trackLocalId = ? AND uploadedAtEpochSeconds IS NULL") { _stmt ->
        _stmt.bindText(1, trackId)
      }.toInt()

  public override suspend fun totalPendingCount(): Int =
      __queryLong("SELECT COUNT(*) FROM location_points WHERE uploadedAtEpochSeconds IS NULL") { }.toInt()

  public override suspend fun trackIdsWithPendingPoints(): List<String> =
      __queryStrings("SELECT DISTINCT trackLocalId FROM location_points WHERE uploadedAtEpochSeconds IS NULL") { }

  public override suspend fun trackIdsNeedingCreation(): List<String> =
      __queryStrings("SELECT DISTINCT localId FROM tracks WHERE status = 'STOPPED' AND serverTrackId IS NULL AND syncError IS NULL") { }

  public override suspend fun trackIdsNeedingNameSync(): List<String> =
      __queryStrings("SELECT DISTINCT localId FROM tracks WHERE serverTrackId IS NOT NULL AND serverNameSyncPending = 1 AND syncError IS NULL") { }

  public override suspend fun markStopped(localId: String): Unit =
      __execute("UPDATE tracks SET status = 'STOPPED', serverNameSyncPending = 1 WHERE localId = ?") { _stmt ->
        _stmt.bindText(1, localId)
      }

  public override suspend fun markActive(
    localId: String,
    captureIntervalSeconds: Int,
    uploadIntervalMinutes: Int,
  ): Unit = __execute("UPDATE tracks SET status = 'ACTIVE', syncError = NULL, intervalMinutes = ?, uploadIntervalMinutes = ? WHERE localId = ?") { _stmt ->
    _stmt.bindLong(1, captureIntervalSeconds.toLong())
    _stmt.bindLong(2, uploadIntervalMinutes.toLong())
    _stmt.bindText(3, localId)
  }

  public override suspend fun setSyncError(
    localId: String,
    message: String?,
    permanent: Boolean,
  ): Unit = __execute("UPDATE tracks SET syncError = ?, permanentSyncFailure = ? WHERE localId = ?") { _stmt ->
    __bindTextOrNull(_stmt, 1, message)
    _stmt.bindLong(2, if (permanent) 1L else 0L)
    _stmt.bindText(3, localId)
  }

  public override suspend fun updateSyncSchedule(
    retryAttempt: Int,
    nextAttemptAtEpochMillis: Long?,
    retrySource: RetrySource?,
    inFlight: Boolean,
  ): Unit = __execute("UPDATE sync_schedule SET nextAttemptAtEpochMillis = ?, retryAttempt = ?, inFlight = ?, retrySource = ? WHERE id = 1") { _stmt ->
    __bindLongOrNull(_stmt, 1, nextAttemptAtEpochMillis)
    _stmt.bindLong(2, retryAttempt.toLong())
    _stmt.bindLong(3, if (inFlight) 1L else 0L)
    __bindTextOrNull(_stmt, 4, __converters.retrySourceToString(retrySource))
  }

  public override suspend fun markNameSynced(localId: String): Unit =
      __execute("UPDATE tracks SET serverNameSyncPending = 0, syncError = NULL WHERE localId = ?") { _stmt ->
        _stmt.bindText(1, localId)
      }

  public override suspend fun markNameSyncPending(localId: String): Unit =
      __execute("UPDATE tracks SET serverNameSyncPending = 1 WHERE localId = ? AND serverTrackId IS NOT NULL") { _stmt ->
        _stmt.bindText(1, localId)
      }

  public override suspend fun setServerTrack(
    localId: String,
    serverId: String,
    writeToken: String,
    viewUrl: String,
  ): Unit = __execute("UPDATE tracks SET serverTrackId = ?, writeToken = ?, viewUrl = ?, syncError = NULL, permanentSyncFailure = 0 WHERE localId = ?") { _stmt ->
    _stmt.bindText(1, serverId)
    _stmt.bindText(2, writeToken)
    _stmt.bindText(3, viewUrl)
    _stmt.bindText(4, localId)
  }

  public override suspend fun requestServerCreation(localId: String): Unit =
      __execute("UPDATE tracks SET serverCreationRequested = 1, syncError = NULL, permanentSyncFailure = 0 WHERE localId = ?") { _stmt ->
        _stmt.bindText(1, localId)
      }

  public override suspend fun deleteTrackRow(localId: String): Unit =
      __execute("DELETE FROM tracks WHERE localId = ?") { _stmt -> _stmt.bindText(1, localId) }

  public override suspend fun newestTrackId(): String? =
      __queryStrings("SELECT localId FROM tracks ORDER BY createdAtEpochSeconds DESC LIMIT 1") { }.firstOrNull()

  public override suspend fun markUploaded(pointIds: List<String>, uploadedAt: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE location_points SET uploadedAtEpochSeconds = ? WHERE pointId IN (")
    val _inputSize: Int = pointIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    __execute(_stringBuilder.toString()) { _stmt ->
      _stmt.bindLong(1, uploadedAt)
      var _argIndex: Int = 2
      for (_item: String in pointIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
    }
  }

  public override suspend fun clearPointSelection(trackId: String): Unit =
      __execute("UPDATE location_points SET uploadSelectionOrder = NULL WHERE trackLocalId = ?") { _stmt ->
        _stmt.bindText(1, trackId)
      }

  public override suspend fun clearSelection(): Unit = __execute("UPDATE tracks SET selected = 0") { }

  public override suspend fun selectOnly(localId: String): Unit =
      __execute("UPDATE tracks SET selected = CASE WHEN localId = ? THEN 1 ELSE 0 END") { _stmt ->
        _stmt.bindText(1, localId)
      }

  public override suspend fun updateIntervals(
    localId: String,
    captureIntervalSeconds: Int,
    uploadIntervalMinutes: Int,
  ): Unit = __execute("UPDATE tracks SET intervalMinutes = ?, uploadIntervalMinutes = ? WHERE localId = ?") { _stmt ->
    _stmt.bindLong(1, captureIntervalSeconds.toLong())
    _stmt.bindLong(2, uploadIntervalMinutes.toLong())
    _stmt.bindText(3, localId)
  }

  public override suspend fun updateName(localId: String, name: String): Unit =
      __execute("UPDATE tracks SET name = ? WHERE localId = ?") { _stmt ->
        _stmt.bindText(1, name)
        _stmt.bindText(2, localId)
      }

  public override suspend fun selectPoint(pointId: String, order: Int): Unit =
      __execute("UPDATE location_points SET uploadSelectionOrder = ? WHERE pointId = ?") { _stmt ->
        _stmt.bindLong(1, order.toLong())
        _stmt.bindText(2, pointId)
      }

  public override suspend fun selectedPendingPointsExceedAccuracy(trackId: String, maximumAccuracyDecimeters: Int): Boolean =
      __queryLong("SELECT EXISTS(SELECT 1 FROM location_points WHERE trackLocalId = ? AND uploadSelectionOrder IS NOT NULL AND uploadedAtEpochSeconds IS NULL AND accuracyDecimeters > ?)") { _stmt ->
        _stmt.bindText(1, trackId)
        _stmt.bindLong(2, maximumAccuracyDecimeters.toLong())
      } != 0L

  public override suspend fun deletePendingPointsExceedingAccuracy(trackId: String, maximumAccuracyDecimeters: Int): Int {
    val _sql: String = "DELETE FROM location_points WHERE trackLocalId = ? AND uploadedAtEpochSeconds IS NULL AND accuracyDecimeters > ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, trackId)
        _stmt.bindLong(2, maximumAccuracyDecimeters.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun setBackfillActive(trackId: String, active: Boolean): Unit =
      __execute("UPDATE tracks SET backfillActive = ? WHERE localId = ?") { _stmt ->
        _stmt.bindLong(1, if (active) 1L else 0L)
        _stmt.bindText(2, trackId)
      }

  public override suspend fun setSelectedNewestBatch(trackId: String, newest: Boolean): Unit =
      __execute("UPDATE tracks SET selectedNewestBatch = ? WHERE localId = ?") { _stmt ->
        _stmt.bindLong(1, if (newest) 1L else 0L)
        _stmt.bindText(2, trackId)
      }

  public override suspend fun markTrackUploaded(trackId: String, uploadedAt: Long): Unit =
      __execute("UPDATE tracks SET lastUploadedAtEpochSeconds = ? WHERE localId = ?") { _stmt ->
        _stmt.bindLong(1, uploadedAt)
        _stmt.bindText(2, trackId)
      }

  private suspend fun __execute(_sql: String, _bind: (SQLiteStatement) -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _bind(_stmt)
          _stmt.step()
        } finally {
          _stmt.close()
        }
      }

  private suspend fun __queryLong(_sql: String, _bind: (SQLiteStatement) -> Unit): Long =
      performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _bind(_stmt)
          if (_stmt.step()) _stmt.getLong(0) else 0L
        } finally {
          _stmt.close()
        }
      }

  private suspend fun __queryStrings(_sql: String, _bind: (SQLiteStatement) -> Unit): List<String> =
      performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _bind(_stmt)
          val _result: MutableList<String> = mutableListOf()
          while (_stmt.step()) {
            _result.add(_stmt.getText(0))
          }
          _result
        } finally {
          _stmt.close()
        }
      }

  private suspend fun __queryTrack(_sql: String, _bind: (SQLiteStatement) -> Unit): TrackEntity? =
      performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _bind(_stmt)
          if (_stmt.step()) __readTrackEntity(_stmt) else null
        } finally {
          _stmt.close()
        }
      }

  private suspend fun __queryPoints(_sql: String, _bind: (SQLiteStatement) -> Unit): List<LocationPointEntity> =
      performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _bind(_stmt)
          val _cPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
          val _cTrackLocalId: Int = getColumnIndexOrThrow(_stmt, "trackLocalId")
          val _cCapturedAtEpochSeconds: Int = getColumnIndexOrThrow(_stmt, "capturedAtEpochSeconds")
          val _cLatitudeE7: Int = getColumnIndexOrThrow(_stmt, "latitudeE7")
          val _cLongitudeE7: Int = getColumnIndexOrThrow(_stmt, "longitudeE7")
          val _cAltitudeDecimeters: Int = getColumnIndexOrThrow(_stmt, "altitudeDecimeters")
          val _cAccuracyDecimeters: Int = getColumnIndexOrThrow(_stmt, "accuracyDecimeters")
          val _cUploadedAtEpochSeconds: Int = getColumnIndexOrThrow(_stmt, "uploadedAtEpochSeconds")
          val _cUploadSelectionOrder: Int = getColumnIndexOrThrow(_stmt, "uploadSelectionOrder")
          val _result: MutableList<LocationPointEntity> = mutableListOf()
          while (_stmt.step()) {
            _result.add(
              LocationPointEntity(
                pointId = _stmt.getText(_cPointId),
                trackLocalId = _stmt.getText(_cTrackLocalId),
                capturedAtEpochSeconds = _stmt.getLong(_cCapturedAtEpochSeconds),
                latitudeE7 = _stmt.getLong(_cLatitudeE7).toInt(),
                longitudeE7 = _stmt.getLong(_cLongitudeE7).toInt(),
                altitudeDecimeters = if (_stmt.isNull(_cAltitudeDecimeters)) null else _stmt.getLong(_cAltitudeDecimeters).toInt(),
                accuracyDecimeters = if (_stmt.isNull(_cAccuracyDecimeters)) null else _stmt.getLong(_cAccuracyDecimeters).toInt(),
                uploadedAtEpochSeconds = if (_stmt.isNull(_cUploadedAtEpochSeconds)) null else _stmt.getLong(_cUploadedAtEpochSeconds),
                uploadSelectionOrder = if (_stmt.isNull(_cUploadSelectionOrder)) null else _stmt.getLong(_cUploadSelectionOrder).toInt(),
              ),
            )
          }
          _result
        } finally {
          _stmt.close()
        }
      }

  private fun __querySyncSchedule(_connection: SQLiteConnection, _sql: String): SyncScheduleEntity? {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cRetryAttempt: Int = getColumnIndexOrThrow(_stmt, "retryAttempt")
      val _cNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtEpochMillis")
      val _cRetrySource: Int = getColumnIndexOrThrow(_stmt, "retrySource")
      val _cInFlight: Int = getColumnIndexOrThrow(_stmt, "inFlight")
      if (!_stmt.step()) return null
      return SyncScheduleEntity(
        id = _stmt.getLong(_cId).toInt(),
        retryAttempt = _stmt.getLong(_cRetryAttempt).toInt(),
        nextAttemptAtEpochMillis = if (_stmt.isNull(_cNextAttemptAtEpochMillis)) null else _stmt.getLong(_cNextAttemptAtEpochMillis),
        retrySource = __converters.stringToRetrySource(if (_stmt.isNull(_cRetrySource)) null else _stmt.getText(_cRetrySource)),
        inFlight = _stmt.getLong(_cInFlight).toInt() != 0,
      )
    } finally {
      _stmt.close()
    }
  }

  private fun __readTrackEntity(_stmt: SQLiteStatement): TrackEntity = TrackEntity(
    localId = _stmt.getText(getColumnIndexOrThrow(_stmt, "localId")),
    createRequestId = _stmt.getText(getColumnIndexOrThrow(_stmt, "createRequestId")),
    createdAtEpochSeconds = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAtEpochSeconds")),
    captureIntervalSeconds = _stmt.getLong(getColumnIndexOrThrow(_stmt, "intervalMinutes")).toInt(),
    uploadIntervalMinutes = _stmt.getLong(getColumnIndexOrThrow(_stmt, "uploadIntervalMinutes")).toInt(),
    status = __converters.stringToStatus(_stmt.getText(getColumnIndexOrThrow(_stmt, "status"))),
    selected = _stmt.getLong(getColumnIndexOrThrow(_stmt, "selected")) != 0L,
    serverTrackId = __textOrNull(_stmt, "serverTrackId"),
    writeToken = __textOrNull(_stmt, "writeToken"),
    viewUrl = __textOrNull(_stmt, "viewUrl"),
    lastUploadedAtEpochSeconds = __longOrNull(_stmt, "lastUploadedAtEpochSeconds"),
    syncError = __textOrNull(_stmt, "syncError"),
    permanentSyncFailure = _stmt.getLong(getColumnIndexOrThrow(_stmt, "permanentSyncFailure")) != 0L,
    backfillActive = _stmt.getLong(getColumnIndexOrThrow(_stmt, "backfillActive")) != 0L,
    selectedNewestBatch = _stmt.getLong(getColumnIndexOrThrow(_stmt, "selectedNewestBatch")) != 0L,
    name = _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
    serverCreationRequested = _stmt.getLong(getColumnIndexOrThrow(_stmt, "serverCreationRequested")) != 0L,
    serverNameSyncPending = _stmt.getLong(getColumnIndexOrThrow(_stmt, "serverNameSyncPending")) != 0L,
  )

  private fun __readTrackSummary(_stmt: SQLiteStatement): TrackSummary {
    val _track: TrackEntity = __readTrackEntity(_stmt)
    return TrackSummary(
      localId = _track.localId,
      createRequestId = _track.createRequestId,
      createdAtEpochSeconds = _track.createdAtEpochSeconds,
      captureIntervalSeconds = _track.captureIntervalSeconds,
      uploadIntervalMinutes = _track.uploadIntervalMinutes,
      status = _track.status,
      selected = _track.selected,
      serverTrackId = _track.serverTrackId,
      writeToken = _track.writeToken,
      viewUrl = _track.viewUrl,
      lastUploadedAtEpochSeconds = _track.lastUploadedAtEpochSeconds,
      syncError = _track.syncError,
      permanentSyncFailure = _track.permanentSyncFailure,
      backfillActive = _track.backfillActive,
      selectedNewestBatch = _track.selectedNewestBatch,
      pointCount = _stmt.getLong(getColumnIndexOrThrow(_stmt, "pointCount")).toInt(),
      unsentCount = _stmt.getLong(getColumnIndexOrThrow(_stmt, "unsentCount")).toInt(),
      lastCapturedAtEpochSeconds = __longOrNull(_stmt, "lastCapturedAtEpochSeconds"),
      name = _track.name,
      serverCreationRequested = _track.serverCreationRequested,
      serverNameSyncPending = _track.serverNameSyncPending,
    )
  }

  private fun __bindTrackEntity(statement: SQLiteStatement, entity: TrackEntity) {
    statement.bindText(1, entity.localId)
    statement.bindText(2, entity.createRequestId)
    statement.bindLong(3, entity.createdAtEpochSeconds)
    statement.bindLong(4, entity.captureIntervalSeconds.toLong())
    statement.bindLong(5, entity.uploadIntervalMinutes.toLong())
    statement.bindText(6, __converters.statusToString(entity.status))
    statement.bindLong(7, if (entity.selected) 1L else 0L)
    __bindTextOrNull(statement, 8, entity.serverTrackId)
    __bindTextOrNull(statement, 9, entity.writeToken)
    __bindTextOrNull(statement, 10, entity.viewUrl)
    __bindLongOrNull(statement, 11, entity.lastUploadedAtEpochSeconds)
    __bindTextOrNull(statement, 12, entity.syncError)
    statement.bindLong(13, if (entity.permanentSyncFailure) 1L else 0L)
    statement.bindLong(14, if (entity.backfillActive) 1L else 0L)
    statement.bindLong(15, if (entity.selectedNewestBatch) 1L else 0L)
    statement.bindText(16, entity.name)
    statement.bindLong(17, if (entity.serverCreationRequested) 1L else 0L)
    statement.bindLong(18, if (entity.serverNameSyncPending) 1L else 0L)
  }

  private fun __bindTextOrNull(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  private fun __bindLongOrNull(statement: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) statement.bindNull(index) else statement.bindLong(index, value)
  }

  private fun __textOrNull(_stmt: SQLiteStatement, column: String): String? {
    val _index: Int = getColumnIndexOrThrow(_stmt, column)
    return if (_stmt.isNull(_index)) null else _stmt.getText(_index)
  }

  private fun __longOrNull(_stmt: SQLiteStatement, column: String): Long? {
    val _index: Int = getColumnIndexOrThrow(_stmt, column)
    return if (_stmt.isNull(_index)) null else _stmt.getLong(_index)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
