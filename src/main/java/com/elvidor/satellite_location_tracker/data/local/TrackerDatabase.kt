/*
 * Declares the Room database over tracks, location points and the sync schedule at schema version
 * 5, and builds it through create. Each migration upgrades exactly one version step. Room chains
 * them in order when it opens an older file, so a version 1 database runs all four. A schema
 * change needs a version bump here and a matching migration registered in create, or opening an
 * existing older database fails.
 */
package com.elvidor.satellite_location_tracker.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        TrackEntity::class,
        LocationPointEntity::class,
        SyncScheduleEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class TrackerDatabase : RoomDatabase() {
    abstract fun trackerDao(): TrackerDao

    companion object {
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE tracks ADD COLUMN uploadIntervalMinutes INTEGER NOT NULL DEFAULT 5",
                )
                // Copies each track's existing interval into the new column so the upload cadence
                // is kept. The DEFAULT 5 only fills rows during the ALTER itself.
                db.execSQL("UPDATE tracks SET uploadIntervalMinutes = intervalMinutes")
            }
        }

        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Boolean flags are stored as INTEGER 0 or 1, so existing rows start as false.
                db.execSQL("ALTER TABLE tracks ADD COLUMN backfillActive INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE tracks ADD COLUMN selectedNewestBatch INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE location_points ADD COLUMN uploadSelectionOrder INTEGER")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS sync_schedule (
                        id INTEGER NOT NULL,
                        retryAttempt INTEGER NOT NULL,
                        nextAttemptAtEpochMillis INTEGER,
                        retrySource TEXT,
                        inFlight INTEGER NOT NULL,
                        PRIMARY KEY(id)
                    )
                    """.trimIndent(),
                )
                // Seeds the single schedule row with id 1, no retries, no pending attempt and not
                // in flight. OR IGNORE keeps a repeated run from failing on the primary key.
                db.execSQL("INSERT OR IGNORE INTO sync_schedule VALUES (1, 0, NULL, NULL, 0)")
            }
        }

        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tracks ADD COLUMN name TEXT NOT NULL DEFAULT ''")
                db.execSQL(
                    "ALTER TABLE tracks ADD COLUMN serverCreationRequested INTEGER NOT NULL DEFAULT 0",
                )
                db.execSQL(
                    "ALTER TABLE tracks ADD COLUMN serverNameSyncPending INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        // Capture intervals move from minutes to seconds.
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Rewrites stored values in place, so 5 becomes 300. The column keeps the name
                // intervalMinutes while it now holds seconds.
                db.execSQL("UPDATE tracks SET intervalMinutes = intervalMinutes * 60")
            }
        }

        /**
         * Using the application context keeps the database from holding on to a shorter-lived
         * context. tracker.db is the file name on disk.
         */
        fun create(context: Context): TrackerDatabase = Room.databaseBuilder(
            context.applicationContext,
            TrackerDatabase::class.java,
            "tracker.db",
        )
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
            .build()
    }
}
