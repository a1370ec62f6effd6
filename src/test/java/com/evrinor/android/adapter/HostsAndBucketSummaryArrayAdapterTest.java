/*
 * Checks that the summary row at position 0 of the host-and-bucket adapter shows new data when
 * buckets arrive after the computers, even when its old view is handed back for reuse. The first
 * data set has one host and no buckets; the second has the same host and two bucket entries, and
 * the summary's files value must then read "2".
 */
package com.evrinor.android.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.R;
import com.evrinor.android.model.Host;
import com.evrinor.android.model.HostsAndBucketsViewModel.HostsAndBuckets;
import com.evrinor.b2.client.structures.B2Bucket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(DeviceTestRunner.class)
public class HostsAndBucketSummaryArrayAdapterTest {

    @Test
    public void theSummaryRowCountsBucketsThatArriveAfterTheComputers() throws Exception {
        HostsAndBucketSummaryArrayAdapter adapter = new HostsAndBucketSummaryArrayAdapter(RuntimeEnvironment.getApplication(), true);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // org.json accepts this lenient text, with unquoted keys and single-quoted values, so the
        // host needs no escaped quotes.
        List<Host> hosts = Collections.singletonList(Host.fromJson(new JSONObject("{display_name:'Mac', size_in_bytes:'1',"
                + "last_backup_date_milllis:'0', hguid:'h', num_files_backed_up:'1', num_bytes_backed_up:'1',"
                + "host_os:'mac', license_state:'active', has_private_encryption:'0'}")));
        adapter.setData(new HostsAndBuckets(hosts, new ArrayList<>()));
        // A null convertView makes the adapter build a fresh summary view from data that has no
        // buckets yet.
        View summary = adapter.getView(0, null, parent);

        B2Bucket bucket = new B2Bucket("a", "b", "n", "allPrivate", null, null, null, 1);
        // The same bucket object is listed twice; the expected "2" shows that list entries are
        // counted, repeats included.
        adapter.setData(new HostsAndBuckets(hosts, Arrays.asList(bucket, bucket)));
        // Passing the earlier view back as convertView takes the reuse path, so the text must come
        // from the second data set and not stay as first bound.
        View again = adapter.getView(0, summary, parent);
        assertEquals("2", ((TextView) again.findViewById(R.id.list_bucket_sum_files_backed_up_value_text_view)).getText().toString());
    }
}
