package com.evrinor.b2.client.structures;

/**
 * The state of one part of an upload (a small file is a single part).
 */
public enum B2UploadState {
    /** Nothing sent yet; bytesSoFar is 0. */
    STARTING,
    /** Bytes are being sent; bytesSoFar counts them. */
    UPLOADING,
    /** The part is stored. For the last part of a large file this is only reported once the whole
     *  file is finished, so it also marks the end of the upload. */
    SUCCEEDED
}
