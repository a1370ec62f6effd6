/*
 * Carries the inputs of one small-file upload. The bucket, name, content type and content source
 * are fixed when builder() is called. The progress listener is the only optional value and is set
 * with setListener before build(). The private constructor copies each field once, so a
 * setListener call made after build() does not reach the built request.
 */
package com.evrinor.b2.client.structures;

import com.evrinor.b2.client.contentSources.B2FileContentSource;

/**
 * A file to upload in one request with B2StorageClient.uploadSmallFile.
 */
public class B2UploadFileRequest {
    private final String bucketId;
    private final String fileName;
    private final String contentType;
    private final B2FileContentSource contentSource;
    /**
     * Null when setListener was never called on the builder.
     */
    private final B2UploadListener listener;

    private B2UploadFileRequest(Builder builder) {
        this.bucketId = builder.bucketId;
        this.fileName = builder.fileName;
        this.contentType = builder.contentType;
        this.contentSource = builder.contentSource;
        this.listener = builder.listener;
    }

    public static Builder builder(String bucketId,
                                  String fileName,
                                  String contentType,
                                  B2FileContentSource contentSource) {
        return new Builder(bucketId, fileName, contentType, contentSource);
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

    public B2FileContentSource getContentSource() {
        return contentSource;
    }

    public B2UploadListener getListener() {
        return listener;
    }

    public static class Builder {
        private final String bucketId;
        private final String fileName;
        private final String contentType;
        private final B2FileContentSource contentSource;
        private B2UploadListener listener;

        private Builder(String bucketId, String fileName, String contentType,
                        B2FileContentSource contentSource) {
            this.bucketId = bucketId;
            this.fileName = fileName;
            this.contentType = contentType;
            this.contentSource = contentSource;
        }

        /**
         * Returns the same builder so calls can be chained, as in
         * builder(...).setListener(l).build(). A second call replaces the first listener, and
         * passing null leaves none.
         */
        public Builder setListener(B2UploadListener listener) {
            this.listener = listener;
            return this;
        }

        public B2UploadFileRequest build() {
            return new B2UploadFileRequest(this);
        }
    }
}
