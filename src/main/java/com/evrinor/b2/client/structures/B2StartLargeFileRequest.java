/*
 * Holds the values needed to start a large file. The Builder takes all four at once and copies the
 * file info into a sorted map. build() then hands the Builder to the private constructor, which
 * reads it field by field. The request has no setters, so its values are fixed once it is built,
 * and the getters return the stored references.
 */
package com.evrinor.b2.client.structures;

import java.util.Map;
import java.util.TreeMap;

/**
 * A large file to start with B2StorageClient.startLargeFile; its parts are then sent with
 * B2StorageClient.storeLargeFileFromLocalContent.
 */
public class B2StartLargeFileRequest {
    private final String bucketId;
    private final String fileName;
    private final String contentType;
    private final Map<String, String> fileInfo;

    private B2StartLargeFileRequest(Builder builder) {
        this.bucketId = builder.bucketId;
        this.fileName = builder.fileName;
        this.contentType = builder.contentType;
        this.fileInfo = builder.fileInfo;
    }

    public static Builder builder(String bucketId,
                                  String fileName,
                                  String contentType,
                                  Map<String, String> fileInfo) {
        return new Builder(bucketId, fileName, contentType, fileInfo);
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Never null.
     */
    public Map<String, String> getFileInfo() {
        return fileInfo;
    }

    public static class Builder {
        private final String bucketId;
        private final String fileName;
        private final String contentType;
        private final Map<String, String> fileInfo;

        /**
         * A TreeMap keeps the keys in natural order, so info {"b":"2","a":"1"} is held and
         * iterated as a=1, b=2. A null map becomes an empty one, which is what lets getFileInfo
         * promise a non-null result.
         */
        private Builder(String bucketId, String fileName, String contentType,
                        Map<String, String> fileInfo) {
            this.bucketId = bucketId;
            this.fileName = fileName;
            this.contentType = contentType;
            // A copy, so later changes to the caller's map do not reach the request.
            this.fileInfo = fileInfo != null
                    ? new TreeMap<String, String>(fileInfo) : new TreeMap<String, String>();
        }

        public B2StartLargeFileRequest build() {
            return new B2StartLargeFileRequest(this);
        }
    }
}
