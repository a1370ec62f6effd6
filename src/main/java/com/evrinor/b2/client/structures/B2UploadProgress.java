package com.evrinor.b2.client.structures;

/**
 * One progress report of an upload: which part (a small file is part 0 of 1), how many of the
 * part's bytes were sent, and the part's state.
 */
public class B2UploadProgress {
    private final int partIndex;
    private final int partCount;
    private final long length;
    private final long bytesSoFar;
    private final B2UploadState state;

    public B2UploadProgress(int partIndex, int partCount, long length,
                            long bytesSoFar, B2UploadState state) {
        this.partIndex = partIndex;
        this.partCount = partCount;
        this.length = length;
        this.bytesSoFar = bytesSoFar;
        this.state = state;
    }

    /**
     * 0-based; the last part has index getPartCount() - 1.
     */
    public int getPartIndex() {
        return partIndex;
    }

    /**
     * At least 1.
     */
    public int getPartCount() {
        return partCount;
    }

    /**
     * The part's length in bytes. It is at least 1 (an empty part reports 1), so callers can
     * divide by it.
     */
    public long getLength() {
        return length > 0 ? length : 1;
    }

    /**
     * Bytes of this part sent so far, from 0 to getLength().
     */
    public long getBytesSoFar() {
        return bytesSoFar;
    }

    public B2UploadState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "B2UploadProgress{part " + (partIndex + 1) + "/" + partCount + ", "
                + bytesSoFar + "/" + length + ", " + state + "}";
    }
}
