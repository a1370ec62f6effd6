package com.evrinor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicating what is the current state of download.
 *
 */

public enum DownloadState implements Parcelable {

    /**
     * Downloading has been started!
     */
    STARTED,

    /**
     * Downloading has been completed.
     */
    COMPLETED,

    /**
     * Downloading with a certain failure!
     */
    FAILED,

    /**
     * Downloading has been cancelled.
     */
    CANCELLED,

    /**
     * Downloading has been deleted!
     */
    DELETED,

    /**
     * Downloading is in progress!
     */
    PROGRESS,

    TREE_CACHE_EVICTED,

    /**
     * Downloading has failed with http_connection_timeout!
     */
    HTTP_CONNECTION_TIMEOUT,

    /**
     * Downloading has failed with authentication.
     */
    AUTHENTICATION_FAILED;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the ordinal is parcelled, so reordering or inserting constants changes what a
        // parcel already written decodes to. Writer and reader must share the same order.
        out.writeInt(ordinal());
    }

    public static final Parcelable.Creator<DownloadState> CREATOR = new Parcelable.Creator<DownloadState>() {
        private final DownloadState[] values = DownloadState.values();

        public DownloadState createFromParcel(Parcel in) {
            // An int outside 0 to values.length - 1 throws ArrayIndexOutOfBoundsException.
            return values[in.readInt()];
        }

        public DownloadState[] newArray(int size) {
            return new DownloadState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
