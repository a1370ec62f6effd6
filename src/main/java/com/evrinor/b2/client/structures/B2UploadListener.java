package com.evrinor.b2.client.structures;

/**
 * Told about the progress of an upload. It is called on the thread sending the bytes (for a large
 * file, a thread of the executor given), one call at a time for one upload.
 */
public interface B2UploadListener {
    void progress(B2UploadProgress progress);
}
