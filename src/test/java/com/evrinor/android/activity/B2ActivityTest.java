/*
 * Drives B2Activity end to end against the service started by StandInSession. Each test signs in
 * through the app's own calls, opens the buckets screen, then taps rows and answers dialogs,
 * waiting on conditions rather than fixed delays. Services never run by themselves here: a helper
 * finds the intent the app started and runs it with Robolectric.buildService, so each download or
 * upload happens only when a test asks. The static screen field holds the current activity
 * controller so the @After method can tear it down.
 */
package com.evrinor.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.R;
import com.evrinor.android.StandInSession;
import com.evrinor.android.b2upload.B2UploadRoomDatabase;
import com.evrinor.android.b2upload.B2UploadService;
import com.evrinor.android.fragment.B2FileVersionsFragment;
import com.evrinor.android.fragment.B2FilesAndFoldersFragment;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.service.B2Service;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.b2.client.structures.B2Bucket;
import com.evrinor.b2.client.structures.B2FileVersion;
import com.evrinor.b2.client.structures.B2ListFileVersionsRequest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static com.evrinor.android.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-17: buckets, their folders and files, file versions, downloads (signed in as Pat, on cellular). */
@RunWith(DeviceTestRunner.class)
public class B2ActivityTest {
    /**
     * DOCS is the bucket name the tests tap, and DOCS_ID is the id passed to onFileSelected and to
     * the direct version listing. The version check only finds the uploaded file if both name the
     * same bucket.
     */
    static final String DOCS = "pat-documents";
    static final String DOCS_ID = "e73f0a1b2c3d4e5f60718293";

    /** Signed in, then the buckets screen (as the computers list's buckets row opens it). */
    public static B2Activity signedInBuckets() throws Exception {
        // Signing in first means the session and storage client exist before the activity is
        // built. signIn returns only once the stored auth code has been replaced, so the activity
        // starts from a complete session.
        StandInSession.signIn(Robolectric.buildActivity(StartAuthActivity.class).setup().get(),
                StandInSession.EMAIL, StandInSession.PASSWORD);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The clear runs on its own thread and is joined before going on, because Room rejects
        // this call on the main thread, which is the test's thread here. The screen then starts
        // with no upload rows.
        Thread fresh = new Thread(() -> B2UploadRoomDatabase.getDatabase(app()).clearAllTables()); // as a new install
        fresh.start();
        fresh.join();
        // Kept in the static screen field so that leave() tears down this same controller after
        // the test.
        screen = Robolectric.buildActivity(B2Activity.class).setup();
        B2Activity activity = screen.get();
        // The seeded account has two buckets, so a count of two means the listing arrived. Reading
        // earlier could see an empty or partial list.
        waitFor("buckets", () -> list(activity).getCount() == 2);
        return activity;
    }

    /**
     * Every test here sets it, either through signedInBuckets or directly, before leave() runs.
     */
    static ActivityController<B2Activity> screen;

    /** Leaves the screen, so its receivers do not outlive the test. */
    @After
    public void leave() {
        // Pause, stop, destroy follows a real exit. Calling destroy alone would skip the pause and
        // stop callbacks.
        screen.pause().stop().destroy();
    }

    /**
     * Returns only once the bucket's files fragment is on top with at least one row, so callers
     * can tap rows right away.
     */
    public static B2Activity signedInBucket(String bucket) throws Exception {
        B2Activity activity = signedInBuckets();
        tapBucket(activity, bucket);
        loadedFiles(activity);
        return activity;
    }

    /** Uploads of the tests go to the photos folder. */
    public static B2Activity signedInPhotos() throws Exception {
        B2Activity activity = signedInBuckets();
        openPhotos(activity);
        return activity;
    }

    /** From the buckets list: the documents bucket, then its photos folder. */
    static void openPhotos(B2Activity activity) {
        // Waiting for a name that only the photos folder lists shows that the folder's contents
        // have replaced the bucket's root listing.
        tapBucket(activity, DOCS);
        loadedFiles(activity);
        tap(list(activity), "photos");
        waitFor("photos", () -> names(list(activity)).contains("photo-index.txt"));
    }

    static void loadedFiles(B2Activity activity) {
        // Both checks are needed. The fragment type shows that navigation finished, and a
        // non-empty list shows that its listing arrived. An empty folder would never satisfy this
        // wait.
        waitFor("files", () -> top(activity) instanceof B2FilesAndFoldersFragment && list(activity).getCount() > 0);
    }

    public static Fragment top(B2Activity activity) {
        // The fragment now in the content frame, which each navigation replaces. It is null before
        // any fragment is added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void bucketsListShowsTheSeededBucketsWithTheSnapshotOneUnderItsAliasAndNoUploadButton() throws Exception {
        B2Activity activity = signedInBuckets();
        String alias = app().getString(R.string.b2_bucket_snapshot_alias);
        // The snapshot bucket is listed under the alias string rather than its own name, so the
        // expected order is DOCS, then the alias.
        assertEquals(Arrays.asList(DOCS, alias), bucketNames(list(activity)));

        tapBucket(activity, alias);
        loadedFiles(activity);
        assertEquals(View.INVISIBLE, top(activity).getView().findViewById(R.id.fab).getVisibility());
        assertEquals(Arrays.asList("Macintosh HD", "snapshot-readme.txt"), names(list(activity)));
    }

    @Test
    public void bucketsArrivingBeforeTheScreenResumesAreShown() throws Exception {
        StandInSession.signIn(Robolectric.buildActivity(StartAuthActivity.class).setup().get(),
                StandInSession.EMAIL, StandInSession.PASSWORD);
        // Only create and start here, so the buckets can arrive before resume and must still be
        // visible then. resume runs after the checks so that the later lifecycle step still
        // happens.
        screen = Robolectric.buildActivity(B2Activity.class).create().start();
        waitFor("buckets", () -> list(screen.get()).getCount() == 2);
        assertEquals(View.VISIBLE, ((View) list(screen.get()).getParent()).getVisibility());
        screen.resume();
    }

    @Test
    public void foldersOpenAndAnUnknownBucketShowsItsDialog() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.fab).getVisibility());
        assertTrue(names(list(activity)).containsAll(Arrays.asList("photos", "readme.txt", "reports", "todo.txt(3)")));
        tap(list(activity), "reports");
        waitFor("reports", () -> names(list(activity)).equals(Arrays.asList("2020", "q1-summary.txt", "q2-summary.txt")));
        tap(list(activity), "2020");
        waitFor("2020", () -> names(list(activity)).equals(Collections.singletonList("annual.txt")));

        // A bucket the service does not know. Selecting it must end in the not-found dialog that
        // names "gone-bucket".
        activity.onBucketSelected(new B2Bucket("7c3e91a2b5d4", "no-such-bucket-id", "gone-bucket", "allPrivate",
                null, null, null, 1));
        waitFor("dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals(app().getString(R.string.not_found_404_bucket, "gone-bucket"), message(dialog()));
    }

    @Test
    public void aFileWithSeveralVersionsOpensItsVersions() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        // A row whose name ends in "(3)" opens the versions fragment instead of downloading. Its
        // three rows are the versions, and the title is the bare name.
        tap(list(activity), "todo.txt(3)");
        assertTrue(top(activity) instanceof B2FileVersionsFragment);
        assertEquals(3, list(activity).getCount());
        assertEquals("todo.txt", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void downloadingAFileAndTwoVersionsWritesEachOnesBytesAndACancelRemovesThePartialFile() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        DisplayableFile readme = (DisplayableFile) list(activity).getItemAtPosition(tap(list(activity), "readme.txt"));
        // The first download tap asks for write permission. The test grants it, reports the result
        // with request code 1, then accepts the charges dialog.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        answer(R.string.b2_download_charges_dialog_title);
        assertEquals("Welcome to the pat-documents bucket.\n", download(activity, readme));

        tap(list(activity), "todo.txt(3)");
        DisplayableFile v1 = (DisplayableFile) list(activity).getItemAtPosition(0);
        DisplayableFile v2 = (DisplayableFile) tapAt(list(activity), 1);
        // v2's destination file is handed to cancelHalfWay with the service and row 1. The wait
        // below then checks that the monitor no longer counts v2 as downloading.
        File partial = FileUtil.getB2DownloadDestinationFile(v2, userId(activity));
        ServiceController<B2Service> service = Robolectric.buildService(B2Service.class, cellularYes()).create();
        cancelHalfWay(service, partial, list(activity), 1);
        waitFor("cancelled", () -> !BackblazeApplication.getDownloadMonitor().isDownloading(v2));

        // Row 0 must still hold an item equal to v1 after the cancel.
        assertEquals(v1, tapAt(list(activity), 0));
        assertEquals("todo v1: buy milk\n", download(activity, v1));
        assertEquals("todo v3: buy milk, bread, eggs\n", download(activity, (DisplayableFile) tapAt(list(activity), 2)));
        // Reading v1's destination again after v3's download shows that each version is written to
        // its own file.
        assertEquals("todo v1: buy milk\n", FileUtils.readFileToString(
                FileUtil.getB2DownloadDestinationFile(v1, userId(activity)), StandardCharsets.UTF_8));
    }

    @Test
    public void aFolderRowRecycledFromADownloadingFileHidesTheCancel() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readme = tap(list(activity), "readme.txt");
        answer(R.string.b2_download_charges_dialog_title);
        cellularYes();
        ListView rows = list(activity);
        // getView with a null convertView builds a fresh row for readme while its download is
        // pending, so its cancel button shows. Passing that row back as convertView for the photos
        // folder checks that the adapter hides the button when it reuses the row.
        View downloading = rows.getAdapter().getView(readme, null, rows);
        assertEquals(View.VISIBLE, downloading.findViewById(R.id.list_file_cancel_button).getVisibility());
        View folder = rows.getAdapter().getView(names(rows).indexOf("photos"), downloading, rows);
        assertEquals(View.INVISIBLE, folder.findViewById(R.id.list_file_cancel_button).getVisibility());
    }

    @Test
    public void aFileGoneFromTheBucketEndsInItsNotFoundDialogAndNoFile() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file the service has no record of: size 5, empty SHA-1 and an upload action. Its
        // download therefore gets a not-found reply.
        DisplayableFile gone = new DisplayableFile(DOCS, "gone.txt", "no-such-file-id", 5, Collections.singletonList(
                new B2FileVersion("no-such-file-id", "gone.txt", 5, "", "text/plain", new HashMap<>(), "upload", 1L)));
        activity.onFileSelected(gone, "allPrivate", DOCS, "e73f0a1b2c3d4e5f60718293");
        answer(R.string.b2_download_charges_dialog_title);
        download(activity, gone);
        waitFor("dialog", () -> message(dialog()).equals(app().getString(R.string.not_found_404, "gone.txt")));
        // The failed download must leave no file at the destination.
        assertFalse(FileUtil.getB2DownloadDestinationFile(gone, userId(activity)).exists());
    }

    @Test
    public void uploadingASmallAndALargeFileShowsThemInTheUploadListAt100AndInTheBucket() throws Exception {
        B2Activity activity = signedInPhotos();
        File small = picked("small-upload.txt", 1000);
        // 6 * 1024 * 1024 + 7 = 6,291,463 bytes, against 1000 bytes for the small file.
        File large = picked("large-upload.bin", 6 * 1024 * 1024 + 7);
        chooseFiles(activity, small, large);
        RecyclerView rows = B2UploadListTest.uploadList(activity);
        // Waits until both rows exist with a known length and the large one shows 0 percent, so
        // the two runUpload calls below find the started services.
        waitFor("queued", () -> B2UploadListTest.rows(rows).contains("large-upload.bin 0")
                && B2UploadListTest.item(rows, 0).getFilelength() > 0 && B2UploadListTest.item(rows, 1).getFilelength() > 0);
        // Two calls, one per file; each runs the next B2UploadService start the app made.
        runUpload();
        runUpload();
        waitFor("both at 100", () -> B2UploadListTest.rows(rows).containsAll(
                Arrays.asList("small-upload.txt 100", "large-upload.bin 100")));
        B2UploadListTest.row(rows, "large-upload.bin").findViewById(R.id.img).performClick(); // a finished one is not cancelled
        assertTrue(B2UploadListTest.rows(rows).contains("large-upload.bin 100"));

        // Back leaves the upload list for the photos listing, which must now include both uploaded
        // names.
        activity.onBackPressed();
        waitFor("listed", () -> names(list(activity)).containsAll(Arrays.asList("small-upload.txt", "large-upload.bin")));
        DisplayableFile uploaded = (DisplayableFile) list(activity).getItemAtPosition(names(list(activity)).indexOf("large-upload.bin"));
        assertEquals(large.length(), uploaded.getSize());
        B2FileVersion stored = null;  // its type, sent as "b2/x-auto", is found from the name
        // Walks every version within photos and keeps the last one whose full name is
        // photos/large-upload.bin.
        for (B2FileVersion version : BackblazeApplication.getB2StorageClient(SessionManager.getB2AccountAuthorization(app()))
                .fileVersions(B2ListFileVersionsRequest.builder(DOCS_ID).setWithinFolder("photos").build())) {
            stored = version.getFileName().equals("photos/large-upload.bin") ? version : stored;
        }
        assertEquals("application/octet-stream", stored.getContentType());
    }

    /** Answers the cellular dialog, runs the download service started, and reads what it wrote (or null). */
    static String download(B2Activity activity, DisplayableFile file) throws Exception {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1. The download then
        // proceeds apart from the test, so the wait below polls the download monitor.
        Robolectric.buildService(B2Service.class, cellularYes()).create().startCommand(0, 1);
        waitFor("download", () -> !BackblazeApplication.getDownloadMonitor().isDownloading(file));
        File written = FileUtil.getB2DownloadDestinationFile(file, userId(activity));
        // Null when nothing was written at the destination.
        return written.exists() ? FileUtils.readFileToString(written, StandardCharsets.UTF_8) : null;
    }

    static Intent cellularYes() {
        // The open dialog must be the cellular one. Accepting it is what leads the app to start
        // B2Service, whose intent is returned.
        answer(R.string.b2_cellular_transfer);
        return startedService(B2Service.class);
    }

    /** The next service the app started of class cls (others are passed over), once it is started. */
    public static Intent startedService(Class<?> cls) {
        // A one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] found = new Intent[1];
        waitFor("started " + cls.getSimpleName(), () -> (found[0] = nextStartedService(cls)) != null);
        return found[0];
    }

    /** FAB, read permission (granted), upload charges (accepted), FAB again, cellular, then the files chosen. */
    public static void chooseFiles(B2Activity activity, File... files) {
        View fab = top(activity).getView().findViewById(R.id.fab);
        // The permission request, the charges dialog and the first FAB click happen only while
        // read permission is missing. Once it is granted, a single FAB click leads straight to the
        // cellular dialog.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            fab.performClick();
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            answer(R.string.b2_upload_charges_dialog_title);
        }
        fab.performClick();
        answer(R.string.b2_cellular_transfer);
        // The first file seeds the ClipData and each further file is added as an item, the form a
        // multiple selection comes back in.
        ClipData picked = ClipData.newRawUri("picked", pickerUri(files[0]));
        for (int i = 1; i < files.length; i++) {
            picked.addItem(new ClipData.Item(pickerUri(files[i])));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivers the picked files as the result of the intent the activity last started for a
        // result, as if the user had chosen them.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    public static File picked(String name, int length) throws Exception {
        File file = new File(app().getCacheDir(), "picked/" + name);
        byte[] bytes = new byte[length];
        // Seeding Random with the length makes the content repeatable: the same length always
        // gives the same bytes.
        new Random(length).nextBytes(bytes);
        FileUtils.writeByteArrayToFile(file, bytes);
        return file;
    }

    /** The content Uri a file manager hands out for the file. */
    public static Uri pickerUri(File file) {
        // Registers FileManager under the files.manager authority so that queries on these Uris
        // reach it. The Uri path is the file's own path, which query reads back to report the
        // size.
        Robolectric.setupContentProvider(FileManager.class, "files.manager");
        Uri uri = Uri.parse("content://files.manager" + file.getPath());
        // Robolectric's resolver serves the file's bytes through this supplier when the app opens
        // the Uri. An IOException is rethrown as AssertionError because the supplier cannot throw
        // checked exceptions.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return FileUtils.openInputStream(file);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    /** Another app's provider (a file manager): answers the name and size of its files. */
    public static class FileManager extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Any query gets one row: the last path segment as the display name, and the length of
            // the file at the Uri's path, which is 0 if no file exists there.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), new File(uri.getPath()).length()});
            return cursor;
        }

        /**
         * The remaining operations are unused by these tests and return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Runs the next upload the app started, on the service's own thread. */
    public static void runUpload() {
        // startedService waits until the app has started a B2UploadService. Its intent is then run
        // through create and one start command.
        Robolectric.buildService(B2UploadService.class, startedService(B2UploadService.class)).create().startCommand(0, 1);
    }

    static void answer(int title) {
        AlertDialog dialog = dialog();
        // Fails unless the open dialog has the expected title, so a step that shows a different
        // dialog is caught here.
        assertEquals(app().getString(title), title(dialog));
        pressOk(dialog);
    }

    static String userId(B2Activity activity) {
        return SessionManager.getAuthorization(activity).getUserId();
    }

    static List<String> bucketNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((B2Bucket) list.getItemAtPosition(i)).getBucketName());
        }
        return names;
    }

    static void tapBucket(B2Activity activity, String name) {
        // indexOf gives -1 for a name not in the list, and that value is passed on to tapAt as it
        // is.
        tapAt(list(activity), bucketNames(list(activity)).indexOf(name));
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
