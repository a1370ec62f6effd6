/*
 * Supplies Room with the open helper, invalidation tracker, table wipe and DAO for the upload
 * database. createOpenHelper builds a RoomOpenHelper around a version-1 delegate that creates the
 * one table and records IDENTITY_HASH in Room's master table. The database opened that way is then
 * used by clearAllTables and by the B2UploadFileDao_Impl that uploadDao creates once and shares.
 */
package com.evrinor.android.b2upload;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Written by hand in place of what Room's annotation processor would generate (none runs here).
 * The schema follows B2UploadFileDao_Impl: table b2_upload_operations, keyed by the queue id the
 * DAO updates by.
 */
public final class B2UploadRoomDatabase_Impl extends B2UploadRoomDatabase {
    private static final String TABLE = "b2_upload_operations";
    /**
     * Written into room_master_table when the database is created, and passed to RoomOpenHelper,
     * which compares the two when the database is opened.
     */
    private static final String IDENTITY_HASH = "b2_upload_operations_v1";

    /**
     * volatile, so that uploadDao's unlocked first read sees a DAO fully built by another thread.
     */
    private volatile B2UploadFileDao _uploadDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1, the version the table is created at.
        final RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is the primary key, and id, filelength and uploadDate cannot be null.
                // progress can be null, and the pending query in B2UploadRoomDatabase filters on
                // it with progress >= 0 AND progress < 100.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `b2_upload_operations` (`id` INTEGER NOT NULL, `filename` TEXT,"
                        + " `filesize` TEXT, `progress` INTEGER, `filelength` INTEGER NOT NULL, `bucketId` TEXT,"
                        + " `bucketName` TEXT, `fileUri` TEXT, `path` TEXT, `uploadUser` TEXT, `errorMessage` TEXT,"
                        + " `uploadDate` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // Creates Room's master table and stores the identity hash there, for the check
                // made on later opens.
                _db.execSQL(RoomMasterTable.CREATE_QUERY);
                _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `b2_upload_operations`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Keeps the open database and starts change tracking, which observers of the table
                // depend on.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Accepts whatever schema is on disk without looking at its columns.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(configuration, delegate, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .build();
        // Uses the helper factory from Room's configuration, with the database name and the
        // callback above.
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Tracks only b2_upload_operations, the one table here.
        return new InvalidationTracker(this, TABLE);
    }

    @Override
    public void clearAllTables() {
        // Must run off the main thread. The delete runs in a transaction, then a WAL checkpoint
        // and a VACUUM shrink the file; VACUUM is skipped while an outer transaction is still
        // open.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `b2_upload_operations`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public B2UploadFileDao uploadDao() {
        // Double-checked creation: the fast path returns the cached DAO without locking, and the
        // lock makes sure only one DAO is ever built.
        if (_uploadDao != null) {
            return _uploadDao;
        }
        synchronized (this) {
            if (_uploadDao == null) {
                _uploadDao = new B2UploadFileDao_Impl(this);
            }
            return _uploadDao;
        }
    }
}
