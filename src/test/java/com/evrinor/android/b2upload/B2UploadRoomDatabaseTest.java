package com.evrinor.android.b2upload;

import android.app.Application;
import android.content.Intent;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The upload table as the kept B2UploadFileDao_Impl uses it, and the restart of unfinished uploads. */
@RunWith(DeviceTestRunner.class)
public class B2UploadRoomDatabaseTest {
    static final long DAY = 24L * 60 * 60 * 1000;
    Application app;
    B2UploadFileDao dao;

    @Before
    public void freshTable() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dao = B2UploadRoomDatabase.getDatabase(app).uploadDao();
        onWriter(() -> {
            B2UploadRoomDatabase.getDatabase(app).clearAllTables();
            return null;
        });
    }

    @Test
    public void rowsAreKeptByQueueIdAndTheDaoWritesReachTheirColumns() throws Exception {
        long now = System.currentTimeMillis();
        B2UploadFileRepository repository = new B2UploadFileRepository(app);
        repository.insert(row("same.txt", 1, 0, now));
        repository.insert(row("same.txt", 2, 100, now - 2 * DAY));
        repository.insert(row("old-failed.txt", 3, -1, now - 2 * DAY));
        repository.insert(row("new-done.txt", 4, 100, now));
        repository.updateFileLength(1, 7000, "7 KB", "", 0);
        repository.update(1, 40);
        repository.updateError(4, -1, "stopped");
        repository.deleteAll();

        B2UploadFile first = onWriter(() -> dao.getOneUploadFile(1));
        assertEquals("same.txt 7 KB 7000 40 bucket-id bucket uri folder/ me@example.com  " + now, describe(first));
        assertNull(onWriter(() -> dao.getOneUploadFile(2)));
        assertNull(onWriter(() -> dao.getOneUploadFile(3)));
        assertEquals(-1, (int) onWriter(() -> dao.getOneUploadFile(4)).getProgress());
        assertEquals("stopped", onWriter(() -> dao.getOneUploadFile(4)).getErrorMessage());
    }

    @Test
    public void reProcessingRestartsOnlyTheSignedInUsersUnfinishedUploads() throws Exception {
        SessionManager.createLoginSession(app, new Authorization("token", "http://tree", "user", "000", ""),
                "me@example.com", "pass", "hguid", null);
        B2UploadFileRepository repository = new B2UploadFileRepository(app);
        repository.insert(row("waiting.txt", 11, 0, 1));
        repository.insert(row("done.txt", 12, 100, 1));
        repository.insert(row("cancelled.txt", 13, -2, 1));
        B2UploadFile someoneElses = new B2UploadFile("theirs.txt", "", 1, 5, 14, "b", "b", "u", "", "you@example.com", "", 1);
        repository.insert(someoneElses);
        repository.reProcessFilesAgain();
        onWriter(() -> null);

        List<String> uploads = new ArrayList<>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(B2UploadService.class.getName())) {
                uploads.add(started.getLongExtra(B2UploadService.EXTRA_QUEUE_ID, 0) + " "
                        + started.getStringExtra(B2UploadService.EXTRA_REMOTE_FILE_PATH) + started.getStringExtra(B2UploadService.FILE_NAME));
            }
        }
        assertEquals(Collections.singletonList("11 folder/waiting.txt"), uploads);
    }

    static B2UploadFile row(String name, long id, int progress, long date) {
        return new B2UploadFile(name, "1 KB", 1000, progress, id, "bucket-id", "bucket", "uri", "folder/", "me@example.com", "", date);
    }

    static String describe(B2UploadFile f) {
        return f.getFilename() + " " + f.getFilesize() + " " + f.getFilelength() + " " + f.getProgress() + " " + f.getBucketId()
                + " " + f.getBucketName() + " " + f.getFileUri() + " " + f.getPath() + " " + f.getUploadUser() + " "
                + f.getErrorMessage() + " " + f.getUploadDate();
    }

    /** Runs after the writes queued so far, on the database's write thread (reads may not run on the main thread). */
    static <T> T onWriter(Callable<T> call) throws Exception {
        return B2UploadRoomDatabase.databaseWriteExecutor.submit(call).get(10, TimeUnit.SECONDS);
    }
}
