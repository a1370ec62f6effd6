/*
 * Drives the Downloads screen, the navigation drawer and the settings screen through Robolectric,
 * using the user steps in Screens. Most tests first restore notes.txt from the Documents folder
 * that macDocuments reaches, so the Downloads list holds one real file. They then tap, select,
 * share, delete, switch theme or sign out, and check the intents started, the files on disk, the
 * preferences and the session. Each test builds its own activities, and navigation between them
 * goes through the application's started-activity queue.
 */
package com.evrinor.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.R;
import com.evrinor.android.adapter.DownloadedFileArrayAdapter;
import com.evrinor.android.loader.DownloadedFileLoader;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.android.utils.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evrinor.android.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20-22: the Downloads screen, the navigation drawer, settings and sign-out. */
@RunWith(DeviceTestRunner.class)
public class DownloadsNavigationSettingsTest {

    @Test
    public void downloadsListsARestoredFileAndOpensSharesAndDeletesIt() throws Exception {
        File restored = restoreNotes(macDocuments());
        // loaded waits until the list has rows, because DownloadedFileLoader fills it after setup
        // has returned.
        DownloadActivity downloads = loaded(Robolectric.buildActivity(DownloadActivity.class).setup().get());
        ListView rows = list(downloads);
        assertEquals(restored, ((DownloadedFileLoader.FileItem) rows.getItemAtPosition(0)).file);

        // A plain click opens the file with an ACTION_VIEW intent whose content URI uses the app's
        // FileProvider authority, with type text/plain for notes.txt.
        rows.performItemClick(null, 0, 0);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.evrinor.android.fileprovider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());

        rows.setItemChecked(0, true);  // what a long press does
        // A checked row opens the list's multi-choice action mode, which AbsListView keeps in the
        // private field mChoiceActionMode; reflection reads it to reach the contextual menu.
        ActionMode selection = ReflectionHelpers.<ActionMode>getField(rows, "mChoiceActionMode");
        selection.getMenu().performIdentifierAction(R.id.menu_item_share, 0);
        // The share intent comes wrapped in the started intent's EXTRA_INTENT, as a chooser does;
        // its first stream must be the same content URI the view intent used.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(view.getData(), share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        rows.setItemChecked(0, true);
        (ReflectionHelpers.<ActionMode>getField(rows, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.menu_item_delete, 0);
        // Deleting asks for confirmation; the file is gone only after OK, and waitFor then polls
        // until the list shows zero rows.
        pressOk(dialog());
        assertFalse(restored.exists());
        waitFor("empty list", () -> list(downloads).getCount() == 0);
    }

    @Test
    public void aSecondLoadAndALoadAfterAResetListTheDownloadOnce() throws Exception {
        File restored = restoreNotes(macDocuments());
        DownloadedFileLoader loader = new DownloadedFileLoader(app());
        // The first result is dropped: a second load on the same loader, and a load after reset,
        // must each list the restored file exactly once.
        loader.loadInBackground();
        assertEquals(Arrays.asList(restored), files(loader.loadInBackground()));
        loader.reset();
        assertEquals(Arrays.asList(restored), files(loader.loadInBackground()));
    }

    @Test
    public void unreadableStorageShowsItsAlertOnTheDownloadsScreen() throws Exception {
        signedInComputersList();
        // Sign-in has set storage to mounted, so switching it to unmounted here is what makes the
        // Downloads screen find storage unreadable and raise its alert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Robolectric.buildActivity(DownloadActivity.class).setup();
        waitFor("alert", () -> dialog() != null && title(dialog()).equals(app().getString(R.string.dialog_external_storage_not_readable_title)));
    }

    @Test
    public void aRowRecycledFromAThumbnailShowsTheGenericIconForAFileWithout() throws Exception {
        File restored = restoreNotes(macDocuments());
        ListView rows = list(loaded(Robolectric.buildActivity(DownloadActivity.class).setup().get()));
        DownloadedFileArrayAdapter adapter = (DownloadedFileArrayAdapter) rows.getAdapter();
        // Row 0 gets a 4x4 bitmap thumbnail and row 1 none; row 1's view is built by recycling row
        // 0's view, so the thumbnail must be replaced by the generic icon resource.
        adapter.setData(Arrays.asList(new DownloadedFileLoader.FileItem(restored, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)),
                new DownloadedFileLoader.FileItem(restored, null)));
        ImageView icon = adapter.getView(1, adapter.getView(0, null, rows), rows).findViewById(R.id.list_downloaded_file_type_image_view);
        assertEquals(R.drawable.ic_file_extension_icon_generic, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Reduces loader items to their File objects in the same order, so results compare with
     * File.equals.
     */
    private static List<File> files(List<DownloadedFileLoader.FileItem> items) {
        List<File> files = new ArrayList<>();
        for (DownloadedFileLoader.FileItem item : items) {
            files.add(item.file);
        }
        return files;
    }

    @Test
    public void theDrawerReachesTheComputersListDownloadsAndSettings() throws Exception {
        HostsAndBucketsListActivity hosts = signedInComputersList();
        assertEquals(app().getString(R.string.title_activity_hosts_list), hosts.getSupportActionBar().getTitle());
        ListView drawer = hosts.findViewById(R.id.drawer_list);
        // The drawer's three entries come in this order, which the position clicks below rely on:
        // 0 Backups, 1 Downloads, 2 Settings.
        assertEquals(Arrays.asList("Backups", "Downloads", "Settings"),
                Arrays.asList(drawer.getItemAtPosition(0), drawer.getItemAtPosition(1), drawer.getItemAtPosition(2)));

        drawer.performItemClick(null, 1, 1);
        DownloadActivity downloads = open(DownloadActivity.class);
        ListView downloadsDrawer = downloads.findViewById(R.id.drawer_list);
        // Both clicks use the Downloads screen's own drawer; the return to the computers list must
        // carry FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing list are cleared.
        downloadsDrawer.performItemClick(null, 2, 2);
        started(SettingsActivity.class);
        downloadsDrawer.performItemClick(null, 0, 0);
        assertTrue((started(HostsAndBucketsListActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aThemeChangeApplies() throws Exception {
        signedInComputersList();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no theme saved, the system option is checked; choosing dark stores
        // ThemeHelper.Theme.dark and sets AppCompat's default night mode to MODE_NIGHT_YES at
        // once.
        assertTrue(((RadioButton) settings.findViewById(R.id.settings_theme_system)).isChecked());

        settings.findViewById(R.id.settings_theme_dark).performClick();
        assertEquals(ThemeHelper.Theme.dark, PreferencesUtil.getTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void signOutEndsTheSessionClearsTheDownloadsAndReturnsToSignIn() throws Exception {
        File restored = restoreNotes(macDocuments());
        // The authorization is kept before sign-out so that its token can still be sent to the
        // server afterwards.
        Authorization signedIn = SessionManager.getAuthorization(app());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_sign_out_button).performClick();
        // Sign-out completes asynchronously; the stored authorization turning null marks it done,
        // and by then the sign-in screen must have been started and settings must be finishing.
        waitFor("sign-in screen", () -> SessionManager.getAuthorization(app()) == null);
        started(StartAuthActivity.class);
        assertTrue(settings.isFinishing());
        assertFalse(SessionManager.isLoggedIn(app()));
        assertFalse(restored.exists());
        // The saved account authorization must hold no auth code once signed out.
        assertNull(SessionManager.getB2AccountAuthorization(app()).getAuthCode());
        // the server session is over: its token is refused
        assertEquals(401, hostsAnswer(signedIn));
    }
}
