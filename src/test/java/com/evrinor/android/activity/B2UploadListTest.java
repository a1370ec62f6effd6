/*
 * Robolectric tests drive the upload list opened from the bucket screen's menu item. Each test
 * signs in, opens the list through uploadList and polls until the adapter holds the expected rows.
 * It then acts on rows by icon click, long press or popup choice and checks the rows, toasts and
 * later screens. The static helpers read rows only after settle has run the main looper's queued
 * work. longPress returns a popup only if one newer than the last appeared, and choose fires the
 * matching item's listener and then idles.
 */
package com.evrinor.android.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.R;
import com.evrinor.android.StandInSession;
import com.evrinor.android.adapter.SortedListAdapter;
import com.evrinor.android.b2upload.B2UploadFile;
import com.evrinor.android.b2upload.B2UploadFileRepository;
import com.evrinor.android.fragment.B2FilesAndFoldersFragment;
import com.evrinor.android.fragment.B2UploadFragmentSort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evrinor.android.activity.B2ActivityTest.*;
import static com.evrinor.android.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19, the upload list (B2UploadFragmentSort and SortedListAdapter), from the buckets screen's menu. */
@RunWith(DeviceTestRunner.class)
public class B2UploadListTest {
    /**
     * Runs after each test, taking the imported screen through pause, stop and destroy in
     * lifecycle order before the next test begins.
     */
    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    /**
     * Numeric sorting is checked on values whose string order differs: as strings "100" sorts
     * before "20" and "10" before "9". A string comparison would therefore put u-b ahead of u-a
     * where the asserts below expect the reverse.
     */
    @Test
    public void theListSortsByStatusNameAndTimeBothWaysAndAFailedUploadsIconTellsItsError() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        B2UploadFileRepository table = new B2UploadFileRepository(app());
        // ids and progress whose order as strings differs from their order as numbers
        table.insert(new B2UploadFile("u-b.txt", "1 KB", 1000, 100, 10, null, DOCS, "", "", StandInSession.EMAIL, "", System.currentTimeMillis()));
        // The bucket was deleted since it was listed: the upload fails.
        B2Activity.getUploadViewModel().processReturnedFiles(new ArrayList<>(Collections.singletonList(pickerUri(picked("u-c.txt", 10)))), "deleted-bucket-id", "gone", "");
        // Runs the queued upload to the missing bucket, so its row ends at progress -1 before u-a
        // is added.
        runUpload();
        table.insert(new B2UploadFile("u-a.txt", "1 KB", 1000, 20, 9, null, DOCS, "", "", StandInSession.EMAIL, "", System.currentTimeMillis()));
        RecyclerView list = uploadList(activity);
        // Rows reach the adapter asynchronously, so this polls until the default order shows:
        // progress descending, 100, 20, -1.
        waitFor("rows", () -> rows(list).equals(Arrays.asList("u-b.txt 100", "u-a.txt 20", "u-c.txt -1")));

        uploadList(activity);  // a second tap of the menu item shows the sort bar
        // The sort bar's controls live in the top fragment's view, which a second tap of the menu
        // item reveals.
        View bar = top(activity).getView();
        Spinner sortBy = bar.findViewById(R.id.propertySpinner);
        Button up = bar.findViewById(R.id.ascendigBtn);
        Button down = bar.findViewById(R.id.sortByCommentsBtn);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.filterLayout).getVisibility());
        // The up button flips the status order to ascending: -1, 20, 100.
        up.performClick();
        assertEquals(Arrays.asList("u-c.txt -1", "u-a.txt 20", "u-b.txt 100"), rows(list));
        // Spinner position 1 sorts by name and keeps the ascending direction just chosen: a, b, c.
        sortBy.setSelection(1);
        assertEquals(Arrays.asList("u-a.txt 20", "u-b.txt 100", "u-c.txt -1"), rows(list));
        // Descending by name reverses it to c, b, a, and that direction carries over to the time
        // sort below.
        down.performClick();
        assertEquals(Arrays.asList("u-c.txt -1", "u-b.txt 100", "u-a.txt 20"), rows(list));
        sortBy.setSelection(2);  // Upload Time: ids 9 and 10, and u-c's far larger one
        assertEquals(Arrays.asList("u-c.txt -1", "u-b.txt 100", "u-a.txt 20"), rows(list));
        up.performClick();
        assertEquals(Arrays.asList("u-a.txt 20", "u-b.txt 100", "u-c.txt -1"), rows(list));

        // Tapping a failed row's icon shows its stored error in a toast rather than cancelling.
        row(list, "u-c.txt").findViewById(R.id.img).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith("Failed to upload u-c.txt : Invalid bucketId: deleted-bucket-id"));
        // A failed row offers no popup on long press, so longPress returns null.
        assertNull(longPress(list, "u-c.txt"));
    }

    /**
     * Files of 6 MiB each are chosen so that both uploads are still queued with a known length
     * when they are cancelled.
     */
    @Test
    public void cancellingRunningLargeUploadsByIconAndByPopupMarksThemCancelledAndTheyNeverAppear() throws Exception {
        B2Activity activity = signedInPhotos();
        chooseFiles(activity, picked("by-icon.bin", 6 * 1024 * 1024), picked("by-popup.bin", 6 * 1024 * 1024));
        RecyclerView list = uploadList(activity);
        // Waits until both rows exist and each has a positive file length, so the cancels below
        // act on queued uploads.
        waitFor("queued", () -> rows(list).size() == 2 && item(list, 0).getFilelength() > 0 && item(list, 1).getFilelength() > 0);

        row(list, "by-icon.bin").findViewById(R.id.img).performClick();
        assertEquals("Upload Cancelled", ShadowToast.getTextOfLatestToast());
        choose(longPress(list, "by-popup.bin"), "Cancel");
        runUpload();
        runUpload();
        // Progress -2 marks a cancelled upload, as against -1 for a failed one.
        waitFor("cancelled", () -> rows(list).containsAll(Arrays.asList("by-icon.bin -2", "by-popup.bin -2")));

        // Three back presses leave the upload list and the bucket, returning to the buckets list,
        // whose two rows show it has loaded.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor("buckets", () -> list(activity).getCount() == 2);
        // Reopening the photos bucket lists its files afresh; neither cancelled name may be among
        // them.
        openPhotos(activity);
        assertFalse(names(list(activity)).contains("by-icon.bin"));
        assertFalse(names(list(activity)).contains("by-popup.bin"));
    }

    @Test
    public void retryRestartsAStalledUpload() throws Exception {
        B2Activity activity = signedInPhotos();
        chooseFiles(activity, picked("stalled.txt", 2000));
        startedService(com.evrinor.android.b2upload.B2UploadService.class); // never runs: the upload stalls
        RecyclerView list = uploadList(activity);
        // Progress 0 shows the upload queued but never started.
        waitFor("queued", () -> rows(list).equals(Collections.singletonList("stalled.txt 0")));

        choose(longPress(list, "stalled.txt"), "Retry");
        assertEquals("Upload will begin in a minute...", ShadowToast.getTextOfLatestToast());
        Thread.sleep(61000); // the retry looks again a minute later, finds no progress and restarts it
        runUpload();
        // Only after the retry's restart and a run does the row reach 100.
        waitFor("done", () -> rows(list).equals(Collections.singletonList("stalled.txt 100")));
    }

    @Test
    public void leavingTheUploadListStopsItsUpdates() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        uploadList(activity);
        activity.onBackPressed();
        waitFor("files", () -> top(activity) instanceof B2FilesAndFoldersFragment);
        // Going back must remove the list's observer from the upload LiveData, or updates would
        // keep reaching a fragment that is gone.
        assertFalse(B2Activity.getUploadViewModel().getAllUploadFiles().hasObservers());
    }

    static RecyclerView uploadList(B2Activity activity) {
        // Taps the menu item and waits until the upload fragment is on top, then returns that
        // fragment's recycler view.
        shadowOf(activity).clickMenuItem(R.id.menu_item_upload);
        waitFor("upload list", () -> top(activity) instanceof B2UploadFragmentSort);
        return top(activity).getView().findViewById(R.id.recyclerview);
    }

    /** The rows shown, as "name progress", top to bottom. */
    static List<String> rows(RecyclerView list) {
        // Runs pending main-thread work first, so adapter changes posted by LiveData are in place
        // before the rows are read.
        settle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(item(list, i).getFilename() + " " + item(list, i).getProgress());
        }
        return rows;
    }

    static B2UploadFile item(RecyclerView list, int position) {
        return ((SortedListAdapter) list.getAdapter()).get(position);
    }

    static View row(RecyclerView list, String name) {
        settle();
        // Starts at -1 so the pre-increment checks position 0 first; the loop stops at the first
        // row with that name.
        int position = -1;
        while (!item(list, ++position).getFilename().equals(name)) {
        }
        // The row must be laid out; RecyclerView has no view holder for an adapter position it has
        // not bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Holds a finger on the row until the long press; returns the popup it opened, if any. */
    static PopupMenu longPress(RecyclerView list, String name) {
        View row = row(list, name);
        // Remembered so that a press opening no popup can be told apart from the popup of an
        // earlier press.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        long now = SystemClock.uptimeMillis();
        // Centre of the row in the list's coordinates; for a row with top 100 and height 60, y is
        // 130.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for one second of main-looper time outlasts the long-press timeout, so the long
        // click fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event reuses the down time, so both belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup != before ? popup : null;
    }

    static void choose(PopupMenu popup, String title) {
        // Every item with a matching title is clicked; the loop has no break.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        // Runs the work the menu click queued on the main thread before the caller checks its
        // result.
        idle();
    }

    static void settle() {
        // Advances the paused main looper's clock by 100 ms, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
