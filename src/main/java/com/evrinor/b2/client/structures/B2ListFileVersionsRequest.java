package com.evrinor.b2.client.structures;

/**
 * Which file versions B2StorageClient.fileVersions lists: those of one bucket, optionally only
 * what is directly within one folder (sub-folders then appear as one entry each).
 */
public class B2ListFileVersionsRequest {
    private final String bucketId;
    private final String prefix;
    private final String delimiter;

    private B2ListFileVersionsRequest(Builder builder) {
        this.bucketId = builder.bucketId;
        this.prefix = builder.prefix;
        this.delimiter = builder.delimiter;
    }

    public static Builder builder(String bucketId) {
        return new Builder(bucketId);
    }

    public String getBucketId() {
        return bucketId;
    }

    /**
     * The name prefix, or null for the whole bucket.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * "/" when listing within a folder, else null.
     */
    public String getDelimiter() {
        return delimiter;
    }

    public static class Builder {
        private final String bucketId;
        private String prefix;
        private String delimiter;

        private Builder(String bucketId) {
            this.bucketId = bucketId;
        }

        /**
         * Lists only what is directly within the folder: "" (or null) is the bucket's root, else
         * a name like "photos/2020/" (the trailing "/" is added when missing).
         */
        public Builder setWithinFolder(String folder) {
            if (folder == null) {
                folder = "";
            }
            if (!folder.isEmpty() && !folder.endsWith("/")) {
                folder = folder + "/";
            }
            this.prefix = folder;
            this.delimiter = "/";
            return this;
        }

        public B2ListFileVersionsRequest build() {
            return new B2ListFileVersionsRequest(this);
        }
    }
}
