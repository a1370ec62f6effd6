/*
 * Checks that a list row reused for another file acts on the file it now shows: one holder is
 * bound to a row at progress 20 and then to one at progress 100, and a click on its icon must not
 * show a toast.
 */
package com.evrinor.android.adapter;

import android.widget.FrameLayout;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.R;
import com.evrinor.android.b2upload.B2UploadFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertNull;

@RunWith(DeviceTestRunner.class)
public class B2UploadListAdapterTest {

    @Test
    public void aRowRecycledFromARunningUploadForAFinishedOneDoesNotCancelOnItsIcon() {
        B2UploadListAdapter adapter = new B2UploadListAdapter(RuntimeEnvironment.getApplication());
        adapter.setFileInfo(Arrays.asList(
                new B2UploadFile("running.txt", "1 KB", 1000, 20, 1, null, "b", "", "", "u", "", 0),
                new B2UploadFile("done.txt", "1 KB", 1000, 100, 2, null, "b", "", "", "u", "", 0)));
        // View type 0 and a bare FrameLayout parent are enough to inflate one row that can be
        // rebound.
        B2UploadListAdapter.FileViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        // Rebinding the same holder to position 1 stands in for recycling, so the icon must now
        // follow the finished row and not the running one bound at position 0.
        adapter.onBindViewHolder(holder, 1);

        holder.itemView.findViewById(R.id.img).performClick();
        // ShadowToast records every toast shown in the test, so null means neither the binds nor
        // the click showed one.
        assertNull(ShadowToast.getLatestToast());
    }
}
