/*
 * Shows a single version of a file. It reuses DisplayableFile's fields but holds exactly one
 * ParcelableB2FileVersion, takes its display name from that version and reports its path without
 * the bucket prefix.
 */
package com.evrinor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayableFileVersion extends DisplayableFile implements Parcelable {


    public DisplayableFileVersion(String bucketName, String path, String id, long size, ParcelableB2FileVersion parcelableB2FileVersion) {
        super(bucketName, path, id, size);
        // After this the list holds one entry, which getDisplayName reads at index 0, and
        // parceling restores it through the parent.
        this.parcelableB2FileVersions.add(parcelableB2FileVersion);

    }

    /**
     * The display name is taken from the single version this item holds.
     */
    @Override
    public String getDisplayName() {
        return parcelableB2FileVersions.get(0).getDisplayName();
    }

    @Override
    public String getPath() {
        String path = super.getPath();
        if (path.startsWith("/") && path.length() > 1) {
            // Removes the first "/bucket" match, so "/photos/trip/a.jpg" with bucket "photos"
            // becomes "/trip/a.jpg".
            return path.replaceFirst("/" + getBucketName(), "");
        } else {
            return path.replaceFirst(getBucketName(), "");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Without this field, unparceling through the inherited CREATOR would yield a plain
     * DisplayableFile.
     */
    public static final Creator<DisplayableFileVersion> CREATOR = new Creator<DisplayableFileVersion>() {
        @Override
        public DisplayableFileVersion createFromParcel(Parcel in) {
            return new DisplayableFileVersion(in);
        }

        @Override
        public DisplayableFileVersion[] newArray(int size) {
            return new DisplayableFileVersion[size];
        }
    };

    private DisplayableFileVersion(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
