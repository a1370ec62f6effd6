/*
 * Checks how DownloadActivity asks for storage access, using the last permission request that
 * Robolectric's activity shadow records. Set up with nothing granted, it asks for read access
 * under request code 2. After that request is refused and the activity pauses and resumes, it does
 * not ask again. It asks for write access under request code 1 when handleWritePermissionGrant is
 * called.
 */
package com.evrinor.android.activity;

import android.Manifest;
import android.content.pm.PackageManager;

import com.evrinor.android.DeviceTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DeviceTestRunner.class)
public class BaseActivityRulesTest {

    @Test
    public void storageAccessIsAskedWithTheCallersCodeAndNotAgainOnceRefused() {
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity downloads = controller.get();
        ShadowActivity.PermissionsRequest read = shadowOf(downloads).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, read.requestedPermissions);
        assertEquals(2, read.requestCode);

        downloads.onRequestPermissionsResult(2, read.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The resume after the denial gives the activity a chance to ask again; assertSame proves
        // the last recorded request is still the old object, so nothing new was asked.
        controller.pause().resume();
        assertSame(read, shadowOf(downloads).getLastRequestedPermission());

        // write access: B2Activity reads request code 2 as read access, so write uses another
        assertFalse(downloads.handleWritePermissionGrant());
        // handleWritePermissionGrant has just returned false without write access, and the request
        // it made must now be the newest one recorded.
        ShadowActivity.PermissionsRequest write = shadowOf(downloads).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, write.requestedPermissions);
        assertEquals(1, write.requestCode);
    }
}
