package com.evrinor.android.b2upload;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The upload queue database: one table, b2_upload_operations, with the columns B2UploadFileDao_Impl
 * binds and reads. Room loads the hand-written B2UploadRoomDatabase_Impl by name.
 */
public abstract class B2UploadRoomDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "b2_upload_database";

    private static volatile B2UploadRoomDatabase INSTANCE;

    /**
     * One thread, so the writes queued for a row (insert, size, progress) run in the order queued.
     */
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    public abstract B2UploadFileDao uploadDao();

    public static B2UploadRoomDatabase getDatabase(Application application) {
        if (INSTANCE == null) {
            synchronized (B2UploadRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(application.getApplicationContext(),
                            B2UploadRoomDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Starts again the signed-in user's uploads that are queued but not finished (progress 0 to
     * 99), under their own queue ids. Runs on databaseWriteExecutor.
     */
    public static void executePullFilesRequest() {
        if (INSTANCE == null) {
            return;
        }
        Context context = BackblazeApplication.get();
        String user = SessionManager.getUserEmailAddress(context);
        Cursor cursor = INSTANCE.query("SELECT id, bucketId, bucketName, fileUri, path, filename FROM b2_upload_operations"
                + " WHERE uploadUser = ? AND progress >= 0 AND progress < 100", new Object[]{user});
        try {
            while (cursor.moveToNext()) {
                B2UploadService.startUpload(context, cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
            }
        } finally {
            cursor.close();
        }
    }
}
