/*
 * Represents one file in a bucket for display and download, together with a list of its versions.
 * The four-argument constructor takes the name from the last path segment and stores the path
 * prefixed with the bucket. The five-argument constructor also wraps the given versions. The
 * Parcel pair carries every field and the version list in one fixed order, and getDisplayName uses
 * the version count to mark files that have several versions.
 */
package com.evrinor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.android.api.BzAPI;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.b2.client.structures.B2FileVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DisplayableFile extends BzAPI.DisplayableItem implements BzDownloadable, Parcelable {

    private static final String TAG = DisplayableFile.class.getSimpleName();
    private final String bucketName;
    private final String name;
    private final String path;
    private final String id;
    private final long size;
    /**
     * Protected and mutable so DisplayableFileVersion can add its single entry; getVersions hands
     * out this same list.
     */
    protected List<ParcelableB2FileVersion> parcelableB2FileVersions = new ArrayList<>();

    /**
     * Reads in the exact order writeToParcel writes, and the list is replaced with a fresh one
     * before readTypedList fills it.
     */
    protected DisplayableFile(Parcel in) {
        bucketName = in.readString();
        name = in.readString();
        path = in.readString();
        id = in.readString();
        size = in.readLong();
        parcelableB2FileVersions = new ArrayList<>();
        in.readTypedList(parcelableB2FileVersions, ParcelableB2FileVersion.CREATOR);
    }

    public DisplayableFile(String bucketName, String path, String id, long size) {
        this.bucketName = bucketName;
        this.name = getFileNameFromPath(path);
        // Example: bucket "photos" and path "trip/a.jpg" give name "a.jpg" and path
        // "/photos/trip/a.jpg".
        this.path = "/" + bucketName + "/" + path;
        this.id = id;
        this.size = size;
    }

    public DisplayableFile(String bucketName, String path, String id, long size,
            List<B2FileVersion> otherVersions) {
        this(bucketName, path, id, size);
        // Each B2FileVersion is wrapped in a ParcelableB2FileVersion so the list can travel in a
        // Parcel, and a null list throws NullPointerException here.
        for (B2FileVersion version : otherVersions) {
            this.parcelableB2FileVersions.add(new ParcelableB2FileVersion(version));
        }
    }

    public static final Creator<DisplayableFile> CREATOR = new Creator<DisplayableFile>() {
        @Override
        public DisplayableFile createFromParcel(Parcel in) {
            return new DisplayableFile(in);
        }

        @Override
        public DisplayableFile[] newArray(int size) {
            return new DisplayableFile[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bucketName);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(id);
        dest.writeLong(size);
        dest.writeTypedList(parcelableB2FileVersions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getDisplayName() {
        int size = parcelableB2FileVersions.size();
        // An empty or single-version list shows the bare name, while three versions of "a.jpg"
        // show "a.jpg(3)".
        if (size > 1) {
            return name + "(" + size + ")";
        }

        return name;
    }

    public static String getFileExtension(String fileName) {
        // The extension keeps its dot and is lower-cased, so "IMG.JPG" gives ".jpg", and a name
        // without a dot gives an empty string.
        int index = fileName.lastIndexOf(".");
        if (index > -1) {
            return fileName.substring(index).toLowerCase();
        }
        return "";
    }

    public static String getFileNameFromPath(String path) {
        // Splits on the platform separator, which is "/" on Android; a path ending in it, such as
        // "trip/", yields an empty name, and a path without it is returned unchanged.
        int lastSeparatorIndex = path.lastIndexOf(File.separator);
        if (lastSeparatorIndex >= 0) {
            if (path.length() > ++lastSeparatorIndex) {
                path = path.substring(lastSeparatorIndex);
            } else {
                path = "";
            }
        }
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getFileType() {
        // Delegates to FileUtil rather than to the static getFileExtension above.
        return FileUtil.getFileExtension(name);
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getBucketName() {
        return bucketName;
    }

    public List<ParcelableB2FileVersion> getVersions() {
        return parcelableB2FileVersions;
    }
}
