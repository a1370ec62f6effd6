/*
 * Robolectric tests walk the backup screens: the computers list, the private-key dialog, volumes,
 * folders, search, restores through DownloadService and their cancelling, and the tree and session
 * error dialogs. Each test starts from a signed-in computers list or from macDocuments, taps rows,
 * and waits for the next activity with open and loaded. It then checks row names, dialog titles,
 * the intents started, or the restored bytes on disk. Some tests change the session's server state
 * through start() to force held downloads, expired tree caches or expired sessions. holdDownloads
 * is reset in a finally block so a failing step cannot leave downloads held.
 */
package com.evrinor.android.activity;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.R;
import com.evrinor.android.StandInSession;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.model.DownloadState;
import com.evrinor.android.model.DownloadStatusNotifier;
import com.evrinor.android.model.Host;
import com.evrinor.android.model.HostsAndBucketsViewModel;
import com.evrinor.android.service.DownloadService;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evrinor.android.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-13: computers, private key, volumes, folders, search, restore, tree and session errors. */
@RunWith(DeviceTestRunner.class)
public class BackupsTest {
    @Test
    public void computersListShowsTheComputersAndABucketsSummaryThatOpensTheBuckets() throws Exception {
        ListView rows = list(signedInComputersList());
        // The list opens with a buckets summary row ahead of the two computers, so DESKTOP sits at
        // position 2.
        assertEquals(Arrays.asList("buckets", MAC, DESKTOP), names(rows));
        assertEquals("2", rowText(rows, 0, R.id.list_bucket_sum_files_backed_up_value_text_view));
        assertEquals(DESKTOP, rowText(rows, 2, R.id.list_host_name_text_view));

        // Tapping the summary row leaves the backups screens for the buckets activity.
        tap(rows, "buckets");
        started(B2Activity.class);
    }

    @Test
    public void aComputerWithAPrivateKeyAsksForItAndForgetsAWrongOne() throws Exception {
        HostsAndBucketsListActivity hosts = signedInComputersList();
        tap(list(hosts), DESKTOP);
        AlertDialog ask = dialog();
        EditText key = ask.findViewById(R.id.private_encryption_edit_text);
        // OK with an empty key sets the required-field error on the field and starts no activity.
        pressOk(ask);
        assertEquals(app().getString(R.string.error_field_required), key.getError().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());

        key.setText("wrong key");
        // The dialog accepts any text and opens the volumes screen; the key is refused only after
        // that.
        pressOk(ask);
        VolumesListActivity volumes = open(VolumesListActivity.class);
        // Polls until a dialog other than the key prompt is showing, which is the refusal.
        waitFor("key refused", () -> dialog() != ask);
        AlertDialog refused = dialog();
        assertEquals(app().getString(R.string.dialog_private_encryption_error_title), title(refused));
        pressOk(refused);
        // OK on the refusal finishes the volumes screen and starts the hosts list with
        // CLEAR_PRIVATE_KEY_FOR_HOST set to the expected value.
        assertTrue(volumes.isFinishing());
        Intent back = started(HostsAndBucketsListActivity.class);
        assertEquals("a82f3f14ee5204a23b8fc71ffa626b56", back.getStringExtra(HostsAndBucketsListActivity.CLEAR_PRIVATE_KEY_FOR_HOST));
        // The started intent is handed to the existing hosts activity; tapping DESKTOP afterwards
        // must prompt anew, showing the wrong key was not kept.
        hosts.onNewIntent(back);
        tap(list(hosts), DESKTOP);
        AlertDialog again = dialog();
        assertTrue("asked again", again != refused && again != ask);
        ((EditText) again.findViewById(R.id.private_encryption_edit_text)).setText(StandInSession.PRIVATE_KEY);
        pressOk(again);
        // With the right key the computer's volumes load: C: and D:.
        assertEquals(Arrays.asList("C:", "D:"), names(list(loaded(open(VolumesListActivity.class)))));
    }

    @Test
    public void volumesThenFoldersAndFilesOpen() throws Exception {
        tap(list(signedInComputersList()), MAC);
        VolumesListActivity volumes = loaded(open(VolumesListActivity.class));
        assertEquals(Arrays.asList("Macintosh HD", "Backup Drive"), names(list(volumes)));
        tap(list(volumes), "Backup Drive");
        FileListActivity drive = loaded(open(FileListActivity.class));
        assertEquals(Arrays.asList("Archive", "archive-readme.txt"), names(list(drive)));
        tap(list(drive), "Archive");
        assertEquals(Arrays.asList("old-notes.txt"), names(list(loaded(open(FileListActivity.class)))));
    }

    @Test
    public void searchFindsAFileByAWordOfItsNameAndRestoresIt() throws Exception {
        tap(list(signedInComputersList()), MAC);
        VolumesListActivity volumes = loaded(open(VolumesListActivity.class));
        MenuItem search = ((Toolbar) volumes.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_item_search);
        // The search view exists only once its menu item is expanded; setQuery with true also
        // submits the query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("pancakes", true);

        // Results replace the fragment in content_frame, so the test waits for that fragment
        // rather than a new activity.
        waitFor("results", () -> volumes.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof SearchBaseActivity.SearchResultsFragment);
        ListView found = list(loaded(volumes));
        assertEquals(Arrays.asList("pancakes.txt"), names(found));
        // A search result row shows the folder that holds the file, not just its name.
        assertEquals("/Users/pat/Documents/Recipes", rowText(found, 0, R.id.list_file_information_text_view));
        tap(found, "pancakes.txt");
        // Tapping a result starts the restore, whose intent carries the file under "FILE".
        assertEquals("pancakes.txt", restoreStarted().<BzAPI.File>getParcelableExtra("FILE").getName());
    }

    @Test
    public void tappingAFileRestoresItThenOpensTheDownloads() throws Exception {
        FileListActivity documents = macDocuments();
        File restored = restoreNotes(documents);
        assertEquals("Meeting notes\n- call the plumber\n- renew the passport\n", FileUtils.readFileToString(restored, StandardCharsets.UTF_8));

        // Tapping a file that has already been restored starts the downloads screen instead of a
        // new restore.
        tap(list(documents), "notes.txt");
        started(DownloadActivity.class);
    }

    @Test
    public void onCellularDataARestoreWaitsForTheUsersYes() throws Exception {
        FileListActivity documents = macDocuments();
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        tap(list(documents), "notes.txt");
        // On cellular data nothing starts until the warning dialog's OK.
        assertNull(restoreStarted());
        AlertDialog warning = dialog();
        assertEquals(app().getString(R.string.dialog_cellular_data_warning), title(warning));
        pressOk(warning);
        assertEquals("notes.txt", restoreStarted().<BzAPI.File>getParcelableExtra("FILE").getName());
    }

    @Test
    public void theRowsCancelStopsARunningRestoreAndRemovesItsPartialFile() throws Exception {
        ListView rows = list(macDocuments());
        // tap returns the row's position, which picks the file whose partial download is checked.
        int row = tap(rows, "notes.txt");
        File partial = destination((BzAPI.File) rows.getItemAtPosition(row));
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, restoreStarted()).create();
        cancelHalfWay(service, partial, rows, row);
    }

    @Test
    public void cancellingAQueuedRestoreLeavesTheRunningOneToFinish() throws Exception {
        FileListActivity documents = macDocuments();
        tap(list(documents), "notes.txt");
        Intent running = restoreStarted();
        File notes = destination(running.getParcelableExtra("FILE"));
        // Held downloads keep the first restore unfinished, so the second file stays queued behind
        // it while it is cancelled.
        StandInSession.start().holdDownloads(true);
        try {
            Robolectric.buildService(DownloadService.class, running).create().startCommand(0, 1);
            waitFor("part of the file on disk", () -> notes.length() > 0);
            tap(list(documents), "Recipes");
            ListView recipes = list(loaded(open(FileListActivity.class)));
            int queued = tap(recipes, "pancakes.txt");
            // The cancel button is reached through a view the adapter builds for the queued row.
            recipes.getAdapter().getView(queued, null, recipes).findViewById(R.id.list_file_cancel_button).performClick();
            idle();
            Thread.sleep(1000);  // the cancel receiver's pool task
        } finally {
            StandInSession.start().holdDownloads(false);
        }
        // Waits for the running restore to end once downloads are released; its file must then
        // hold the full contents.
        waitFor("restore", () -> !BackblazeApplication.getDownloadMonitor().isDownloading(running.<BzAPI.File>getParcelableExtra("FILE")));
        assertEquals("Meeting notes\n- call the plumber\n- renew the passport\n", FileUtils.readFileToString(notes, StandardCharsets.UTF_8));
    }

    @Test
    public void aFolderRowRecycledFromADownloadingFileHidesTheCancel() throws Exception {
        ListView rows = list(macDocuments());
        View downloading = rows.getAdapter().getView(tap(rows, "notes.txt"), null, rows);
        assertEquals(View.VISIBLE, downloading.findViewById(R.id.list_file_cancel_button).getVisibility());
        // The downloading file's view is passed back as convertView, so the folder row reuses it
        // and must hide its cancel button.
        View folder = rows.getAdapter().getView(names(rows).indexOf("Recipes"), downloading, rows);
        assertEquals(View.INVISIBLE, folder.findViewById(R.id.list_file_cancel_button).getVisibility());
    }

    @Test
    public void treeAndSessionErrorsShowTheirDialogs() throws Exception {
        FileListActivity documents = macDocuments();
        // Expired tree caches make the next folder load fail with the tree-expired dialog.
        StandInSession.start().expireTreeCaches();
        tap(list(documents), "Recipes");
        open(FileListActivity.class);
        waitFor("expired", () -> title(dialog()).equals(app().getString(R.string.dialog_tree_cache_expired_title)));
        pressOk(dialog());
        // Only the CLEAR_TOP bit is compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(HostsAndBucketsListActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // a restore meeting the expired tree (DownloadService's TREE_CACHE_EVICTED)
        AlertDialog shown = dialog();
        tap(list(documents), "notes.txt");
        runRestore(restoreStarted());
        assertTrue(dialog() != shown);
        assertEquals(app().getString(R.string.dialog_tree_cache_expired_title), title(dialog()));

        // a request that got no answer in time (DownloadService's HTTP_CONNECTION_TIMEOUT)
        DownloadStatusNotifier.broadcastChange(documents, DownloadState.HTTP_CONNECTION_TIMEOUT, null);
        assertEquals(app().getString(R.string.dialog_tree_server_unavailable_title), title(dialog()));

        // 401: the session dialog, then the sign-in screen
        StandInSession.start().expireSessions();
        // With sessions expired, opening a volumes screen for the same host draws a 401.
        Intent volumes = new Intent(app(), VolumesListActivity.class).putExtra("HOST", documents.getIntent().<Host>getParcelableExtra("HOST"));
        Robolectric.buildActivity(VolumesListActivity.class, volumes).setup();
        // This dialog is built only to learn the expected 401 title.
        AlertDialog unauthorized = new BzAPIException(BzAPIException.ExceptionType.B2_UNAUTHORIZED_401).getAlertDialog(documents);
        unauthorized.create();
        waitFor("401", () -> title(dialog()).equals(title(unauthorized)));
        pressOk(dialog());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(StartAuthActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void aRefusedComputersListIsReportedWhenStorageIsOff() throws Exception {
        StandInSession.signIn(Robolectric.buildActivity(StartAuthActivity.class).setup().get(),
                StandInSession.EMAIL, StandInSession.PASSWORD);
        StandInSession.start().expireSessions();
        List<BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets>> results = new ArrayList<>();
        new HostsAndBucketsViewModel().getHostsAndBuckets(SessionManager.getAuthorization(app()),
                SessionManager.getHguid(app()), null).observeForever(results::add);
        waitFor("the refusal", () -> !results.isEmpty());
        assertEquals(401, results.get(0).error.status);
    }
}
