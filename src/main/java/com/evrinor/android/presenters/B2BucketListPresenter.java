/*
 * Rewrites the given list in place so that each bucket whose name contains "snapshot" is replaced
 * by a copy carrying the localized alias as its name, with every other field kept. listBuckets
 * only delegates to that rewrite and returns the same list object.
 */
package com.evrinor.android.presenters;

import android.content.res.Resources;

import com.evrinor.android.R;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.b2.client.structures.B2Bucket;

import java.util.List;

public class B2BucketListPresenter {
    public List<B2Bucket> listBuckets(List<B2Bucket> buckets) {

        return renameSnapshotsBucket(buckets);
    }

    /**
     * Map any snapshot buckets to the Alias.
     */
    private List<B2Bucket> renameSnapshotsBucket(List<B2Bucket> buckets) {
        Resources res = BackblazeApplication.get().getResources();
        for (int i = 0 ; i< buckets.size(); i++) {
            B2Bucket bucket = buckets.get(i);
            // The match is a case-sensitive substring test, so "daily-snapshot-1" is renamed but
            // "Snapshot" is not.
            if (bucket.getBucketName().contains("snapshot")) {
                B2Bucket mapped = new B2Bucket(
                       bucket.getAccountId(),
                       bucket.getBucketId(),
                       res.getString(R.string.b2_bucket_snapshot_alias),
                       bucket.getBucketType(),
                       bucket.getBucketInfo(),
                       bucket.getCorsRules(),
                       bucket.getLifecycleRules(),
                       bucket.getRevision()
                );
                // This writes into the caller's list, so the list must support set(); an
                // unmodifiable list would throw UnsupportedOperationException.
                buckets.set(i, mapped);
            }
        }
        return buckets;
    }
}
