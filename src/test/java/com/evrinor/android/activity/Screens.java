/*
 * Shared steps for the activity tests, each doing what a user would on screen and then waiting for
 * the app's asynchronous work. signedInComputersList resets per-process state (the download
 * monitor's map, FileProvider's path cache, storage state, permissions, Wi-Fi), signs in and
 * returns the loaded computers list. macDocuments, restoreNotes and the other steps build on that
 * list. Navigation runs through Robolectric's started-activity and started-service queues: a tap
 * queues an intent, and open, started or nextStartedService take intents off the queue and check
 * their class. Calls must therefore come in the order the app starts things. waitFor does the
 * polling for every step that waits.
 */
package com.evrinor.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.evrinor.android.R;
import com.evrinor.android.StandInSession;
import com.evrinor.android.adapter.HostsAndBucketSummaryArrayAdapter.HostOrBucketSummary;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.service.DownloadService;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the backup screens (signed in as the seeded Pat, on Wi-Fi), for the tests. */
final class Screens {
    /**
     * Row names of two computers, matched against the names that names() builds when tap looks for
     * a row.
     */
    static final String MAC = "Pat's MacBook Pro";
    static final String DESKTOP = "PAT-DESKTOP";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static HostsAndBucketsListActivity signedInComputersList() throws Exception {
        // as on a device: a new process runs no download, storage is mounted, the public Download
        // folder lies in the external storage (FileProvider's external-path, read afresh)
        ReflectionHelpers.<Map<?, ?>>getField(BackblazeApplication.getDownloadMonitor(), "mFilesDownloading").clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider caches its path setup per authority in sCache; clearing it keeps a root
        // cached by an earlier test from outliving the new storage directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(NetworkCapabilities.TRANSPORT_WIFI);

        StandInSession.signIn(Robolectric.buildActivity(StartAuthActivity.class).setup().get(),
                StandInSession.EMAIL, StandInSession.PASSWORD);
        HostsAndBucketsListActivity hosts = open(HostsAndBucketsListActivity.class);
        // The list counts as loaded at three rows with the first row's numBuckets at 2, so both
        // the hosts and the bucket count have arrived before any tap.
        waitFor("computers and buckets", () -> names(list(hosts)).size() == 3
                && ((HostOrBucketSummary) list(hosts).getItemAtPosition(0)).numBuckets == 2);
        return hosts;
    }

    /**
     * Gives the active network fresh capabilities holding only the given transport, for example
     * TRANSPORT_WIFI; a later call replaces the earlier capabilities.
     */
    static void network(int transport) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** The Mac's Documents folder: computers, volume, then Users, pat, Documents. */
    static FileListActivity macDocuments() throws Exception {
        // Each folder is a new activity: the tap queues its intent, open builds it from that
        // intent, and loaded waits for its rows before the next name is tapped.
        tap(list(signedInComputersList()), MAC);
        FragmentActivity screen = loaded(open(VolumesListActivity.class));
        for (String name : new String[]{"Macintosh HD", "Users", "pat", "Documents"}) {
            tap(list(screen), name);
            screen = loaded(open(FileListActivity.class));
        }
        return (FileListActivity) screen;
    }

    /** Builds the activity the app started next, which must be of class cls. */
    static <A extends Activity> A open(Class<A> cls) {
        // started removes the intent from the queue, so each call moves exactly one started
        // activity forward.
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    static Intent started(Class<?> cls) {
        // Each call takes the next queued start, so two calls check two successive starts in
        // order.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <A extends FragmentActivity> A loaded(A activity) {
        // Polls until the list fragment shows at least one row; a list that stays empty makes
        // waitFor fail after 30 seconds.
        waitFor("rows of " + activity.getClass().getSimpleName(), () -> list(activity).getCount() > 0);
        return activity;
    }

    static ListView list(FragmentActivity activity) {
        // The screens keep a ListFragment in R.id.content_frame; anything else there makes the
        // cast fail.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows are either API items with a display name, or host and bucket summaries in which
            // a null host marks the buckets row, named "buckets".
            names.add(item instanceof BzAPI.DisplayableItem ? ((BzAPI.DisplayableItem) item).getDisplayName()
                    : ((HostOrBucketSummary) item).host == null ? "buckets" : ((HostOrBucketSummary) item).host.getDisplayName());
        }
        return names;
    }

    static int tap(ListView list, String name) {
        // indexOf picks the first row with that name, so a duplicated name taps the earliest row;
        // a missing name fails with the visible names in the message.
        int position = names(list).indexOf(name);
        assertTrue(name + " in " + names(list), position >= 0);
        tapAt(list, position);
        return position;
    }

    static Object tapAt(ListView list, int position) {
        // The row view is built fresh from the adapter and the position is passed as both position
        // and id; idle then runs any work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return list.getItemAtPosition(position);
    }

    static String rowText(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    static AlertDialog dialog() {
        idle();
        // Runs pending main-thread work first so a dialog posted by a click is already recorded;
        // the result is the newest dialog Robolectric has seen, or null if none was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        // alertTitle is AppCompat's id for the dialog's title view.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps notes.txt and runs the restore it asks DownloadService for. */
    static File restoreNotes(FileListActivity documents) {
        // Tapping a file row makes the app ask DownloadService to restore it; the request carries
        // the file in the "FILE" extra, which runRestore and destination both read.
        tap(list(documents), "notes.txt");
        Intent restore = restoreStarted();
        runRestore(restore);
        File restored = destination(restore.getParcelableExtra("FILE"));
        assertTrue(restored.exists());
        return restored;
    }

    /** The next DownloadService start the app asked for (other services' starts skipped). */
    static Intent restoreStarted() {
        return nextStartedService(DownloadService.class);
    }

    /** The next start of a service of class cls the app asked for (others skipped), or null. */
    static Intent nextStartedService(Class<?> cls) {
        Intent started;
        // Dequeues started services, discarding starts of other classes, until one matches or the
        // queue is empty; discarded starts are lost to later calls.
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(cls.getName()));
        return started;
    }

    /**
     * Runs the download the service was started for until half the file is on disk, presses the
     * row's cancel, and waits for the partial file to be removed.
     */
    static void cancelHalfWay(ServiceController<?> service, File partial, ListView rows, int row) {
        // The hold is released in finally, so a failed wait does not leave later tests with
        // stalled downloads.
        StandInSession.start().holdDownloads(true);  // half the bytes come, then the rest waits
        try {
            service.startCommand(0, 1);
            waitFor("part of the file on disk", () -> partial.length() > 0);
            // The cancel button is taken from a freshly built row view for that position.
            rows.getAdapter().getView(row, null, rows).findViewById(R.id.list_file_cancel_button).performClick();
            waitFor("partial file removed", () -> !partial.exists());
        } finally {
            StandInSession.start().holdDownloads(false);
        }
    }

    /** What the cluster host answers the token of this signed-in session. */
    static int hostsAnswer(Authorization auth) throws IOException {
        // Sends the account's user id and token to the hosts endpoint of its cluster and returns
        // the HTTP status, for example 401 once the session has ended.
        return BzRetrofit.getInstance().getClusterAuthorityAPI(auth.getClusterNum())
                .getHosts(auth.getUserId(), auth.getAuthToken(), auth.getClusterNum(), "device").execute().code();
    }

    static void runRestore(Intent restore) {
        BzAPI.File file = restore.getParcelableExtra("FILE");
        // The tap must already have registered the file with the download monitor; the service
        // built from the same intent runs it, and the restore is done when the monitor no longer
        // lists the file.
        assertTrue(BackblazeApplication.getDownloadMonitor().isDownloading(file));
        Robolectric.buildService(DownloadService.class, restore).create().startCommand(0, 1);
        waitFor("restore", () -> !BackblazeApplication.getDownloadMonitor().isDownloading(file));
    }

    static File destination(BzAPI.File file) {
        // Maps the file's path, its host and the signed-in user id to the local file that a
        // restore writes, so it needs a session that is still signed in.
        return FileUtil.getB1DownloadDestinationFile(file.path, file.getHost(), SessionManager.getAuthorization(app()).getUserId());
    }

    static void idle() {
        // Runs the tasks due on the main looper, which Robolectric does not run by itself in these
        // tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Background work runs on real threads, so the loop alternates between idling the main
        // looper, for callbacks they post, and sleeping 10 ms, checking the condition after each
        // idle; it fails after 30 seconds or on an interrupt.
        long end = System.currentTimeMillis() + 30000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
