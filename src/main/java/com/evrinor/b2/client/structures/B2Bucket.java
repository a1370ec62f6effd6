/*
 * Immutable holder for one bucket from the service's listing. The constructor stores its eight
 * values exactly as given, and each getter returns one of them unchanged, with no copying and no
 * null checks. The tests build one by hand to pass to B2Activity.onBucketSelected.
 */
package com.evrinor.b2.client.structures;

import java.util.List;
import java.util.Map;

/**
 * One bucket as listed by the service. The field names are the JSON keys of the listing.
 */
public class B2Bucket {
    private final String accountId;
    private final String bucketId;
    private final String bucketName;
    private final String bucketType;
    /**
     * The map and both lists are kept as passed, so a caller that later changes them also changes
     * what the getters return. Any of the three may be null; the tests pass null for all of them.
     */
    private final Map<String, String> bucketInfo;
    private final List<Object> corsRules;
    private final List<Object> lifecycleRules;
    private final int revision;

    public B2Bucket(String accountId,
                    String bucketId,
                    String bucketName,
                    String bucketType,
                    Map<String, String> bucketInfo,
                    List<Object> corsRules,
                    List<Object> lifecycleRules,
                    int revision) {
        this.accountId = accountId;
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.bucketType = bucketType;
        this.bucketInfo = bucketInfo;
        this.corsRules = corsRules;
        this.lifecycleRules = lifecycleRules;
        this.revision = revision;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    /**
     * "allPrivate", "allPublic" or "snapshot".
     */
    public String getBucketType() {
        return bucketType;
    }

    public Map<String, String> getBucketInfo() {
        return bucketInfo;
    }

    public List<Object> getCorsRules() {
        return corsRules;
    }

    public List<Object> getLifecycleRules() {
        return lifecycleRules;
    }

    public int getRevision() {
        return revision;
    }
}
