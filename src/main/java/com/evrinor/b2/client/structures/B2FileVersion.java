package com.evrinor.b2.client.structures;

import java.util.Collections;
import java.util.Map;

/**
 * One version of a file, a started (unfinished) large file, or a sub-folder entry of a listing.
 * The field names are the JSON keys of the service's replies.
 */
public class B2FileVersion {
    private final String fileId;
    private final String fileName;
    private final long contentLength;
    private final String contentSha1;
    private final String contentType;
    private final Map<String, String> fileInfo;
    private final String action;
    private final long uploadTimestamp;

    public B2FileVersion(String fileId,
                         String fileName,
                         long contentLength,
                         String contentSha1,
                         String contentType,
                         Map<String, String> fileInfo,
                         String action,
                         long uploadTimestamp) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.contentLength = contentLength;
        this.contentSha1 = contentSha1;
        this.contentType = contentType;
        this.fileInfo = fileInfo;
        this.action = action;
        this.uploadTimestamp = uploadTimestamp;
    }

    /**
     * Null for a sub-folder entry.
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * The full name; a sub-folder entry's ends in "/".
     */
    public String getFileName() {
        return fileName;
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * SHA-1 of the content as 40 hex digits.
     */
    public String getContentSha1() {
        return contentSha1;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Never null.
     */
    public Map<String, String> getFileInfo() {
        return fileInfo != null ? fileInfo : Collections.<String, String>emptyMap();
    }

    /**
     * "upload" for a finished file, "start" for an unfinished large file, "folder" for a
     * sub-folder entry.
     */
    public String getAction() {
        return action;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getUploadTimestamp() {
        return uploadTimestamp;
    }

    @Override
    public String toString() {
        return "B2FileVersion{" + fileId + ", " + fileName + ", " + contentLength + ", " + action + "}";
    }
}
