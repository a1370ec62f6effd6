/*
 * Exercises the upload table through B2UploadFileRepository and the DAO. Each test starts from an
 * emptied table, writes through the repository, then reads back either directly through the DAO or
 * through the repository's sorted LiveData. Direct reads go through onWriter, so they run after
 * the queued writes. names() turns a LiveData query into a plain list by observing it and pumping
 * the main looper until a value arrives.
 */
package com.evrinor.android.b2upload;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.evrinor.android.DeviceTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The upload table as the kept B2UploadFileDao_Impl uses it. */
@RunWith(DeviceTestRunner.class)
public class B2UploadRoomDatabaseTest {
    /**
     * Milliseconds in one day, 86,400,000; the L keeps the product in long.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    Application app;
    B2UploadFileDao dao;

    @Before
    public void freshTable() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dao = B2UploadRoomDatabase.getDatabase(app).uploadDao();
        // Room's clearAllTables refuses to run on the main thread, so it is sent to the write
        // executor like the reads.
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
        // Gives row 1 length 7000 and size "7 KB", which reappear in the expected description
        // below.
        repository.updateFileLength(1, 7000, "7 KB", "", 0);
        repository.update(1, 40);
        // Marks row 4 with progress -1 and the message "stopped", checked at the end of the test.
        repository.updateError(4, -1, "stopped");
        // After this, rows 1 and 4, both dated now, must still be there, while rows 2 and 3, dated
        // two days back, must be gone.
        repository.deleteAll();

        B2UploadFile first = onWriter(() -> dao.getOneUploadFile(1));
        // Traced: name, size "7 KB", length 7000, progress 40 from update(1, 40), then bucket id,
        // bucket name, uri, path and user. The empty error message leaves two spaces before the
        // date.
        assertEquals("same.txt 7 KB 7000 40 bucket-id bucket uri folder/ me@example.com  " + now, describe(first));
        assertNull(onWriter(() -> dao.getOneUploadFile(2)));
        assertNull(onWriter(() -> dao.getOneUploadFile(3)));
        assertEquals(-1, (int) onWriter(() -> dao.getOneUploadFile(4)).getProgress());
        assertEquals("stopped", onWriter(() -> dao.getOneUploadFile(4)).getErrorMessage());
    }

    @Test
    public void theSortedQueriesOrderByTheNamedColumnBothWays() throws Exception {
        B2UploadFileRepository repository = new B2UploadFileRepository(app);
        repository.insert(row("b.txt", 1, 9, 0));
        repository.insert(row("c.txt", 2, 100, 0));
        repository.insert(row("a.txt", 3, 20, 0));
        // An empty job on the writer returns only after the three inserts queued before it, so the
        // queries below see every row.
        onWriter(() -> null);
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), names(repository.getAllSortedFiles("filename", "me@example.com", true)));
        // Descending progress gives c (100), then a (20), then b (9).
        assertEquals(Arrays.asList("c.txt", "a.txt", "b.txt"), names(repository.getAllSortedFiles("progress", "me@example.com", false)));
    }

    /** The file names of the query's first answer, in its order. */
    static List<String> names(LiveData<List<B2UploadFile>> query) {
        // A Room LiveData runs its query only while it has an observer, so an empty one starts it.
        query.observeForever(rows -> { });
        long end = System.currentTimeMillis() + 10000;
        // Results are posted to the main looper, and idling Robolectric's looper delivers them. If
        // none arrives within ten seconds, getValue() stays null and the loop below throws
        // NullPointerException.
        while (query.getValue() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> names = new ArrayList<>();
        for (B2UploadFile f : query.getValue()) {
            names.add(f.getFilename());
        }
        return names;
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
        // get with a timeout throws TimeoutException after ten seconds instead of hanging the
        // test.
        return B2UploadRoomDatabase.databaseWriteExecutor.submit(call).get(10, TimeUnit.SECONDS);
    }
}
