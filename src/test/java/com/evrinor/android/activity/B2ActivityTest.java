package com.evrinor.android.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.R;
import com.evrinor.android.StandInSession;
import com.evrinor.android.fragment.B2FileVersionsFragment;
import com.evrinor.android.fragment.B2FilesAndFoldersFragment;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.service.B2Service;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.b2.client.structures.B2Bucket;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import static com.evrinor.android.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-17: buckets, their folders and files, file versions, downloads (signed in as Pat, on cellular). */
@RunWith(DeviceTestRunner.class)
public class B2ActivityTest {
    static final String DOCS = "pat-documents";

    /** Signed in, then the buckets screen (as the computers list's buckets row opens it). */
    public static B2Activity signedInBuckets() throws Exception {
        StandInSession.signIn(Robolectric.buildActivity(StartAuthActivity.class).setup().get(),
                StandInSession.EMAIL, StandInSession.PASSWORD);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        B2Activity activity = Robolectric.buildActivity(B2Activity.class).setup().get();
        waitFor("buckets", () -> list(activity).getCount() == 2);
        return activity;
    }

    public static B2Activity signedInBucket(String bucket) throws Exception {
        B2Activity activity = signedInBuckets();
        tapBucket(activity, bucket);
        loadedFiles(activity);
        return activity;
    }

    static void loadedFiles(B2Activity activity) {
        waitFor("files", () -> top(activity) instanceof B2FilesAndFoldersFragment && list(activity).getCount() > 0);
    }

    public static Fragment top(B2Activity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void bucketsListShowsTheSeededBucketsWithTheSnapshotOneUnderItsAliasAndNoUploadButton() throws Exception {
        B2Activity activity = signedInBuckets();
        String alias = app().getString(R.string.b2_bucket_snapshot_alias);
        assertEquals(Arrays.asList(DOCS, alias), bucketNames(list(activity)));

        tapBucket(activity, alias);
        loadedFiles(activity);
        assertEquals(View.INVISIBLE, top(activity).getView().findViewById(R.id.fab).getVisibility());
        assertEquals(Arrays.asList("Macintosh HD/", "snapshot-readme.txt"), names(list(activity)));
    }

    @Test
    public void foldersOpenAndAnUnknownBucketShowsItsDialog() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.fab).getVisibility());
        assertEquals(Arrays.asList("photos/", "readme.txt", "reports/", "todo.txt(3)"), names(list(activity)));
        tap(list(activity), "reports/");
        waitFor("reports", () -> names(list(activity)).equals(Arrays.asList("2020/", "q1-summary.txt", "q2-summary.txt")));
        tap(list(activity), "2020/");
        waitFor("2020", () -> names(list(activity)).equals(Collections.singletonList("annual.txt")));

        activity.onBucketSelected(new B2Bucket("7c3e91a2b5d4", "no-such-bucket-id", "gone-bucket", "allPrivate",
                null, null, null, 1));
        waitFor("dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals(app().getString(R.string.not_found_404_bucket, "gone-bucket"), message(dialog()));
    }

    @Test
    public void aFileWithSeveralVersionsOpensItsVersions() throws Exception {
        B2Activity activity = signedInBucket(DOCS);
        tap(list(activity), "todo.txt(3)");
        assertTrue(top(activity) instanceof B2FileVersionsFragment);
        assertEquals(3, list(activity).getCount());
        assertEquals("todo.txt", activity.getSupportActionBar().getTitle().toString());
    }

    static java.util.List<String> bucketNames(ListView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((B2Bucket) list.getItemAtPosition(i)).getBucketName());
        }
        return names;
    }

    static void tapBucket(B2Activity activity, String name) {
        ListView list = list(activity);
        int position = bucketNames(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String message(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
