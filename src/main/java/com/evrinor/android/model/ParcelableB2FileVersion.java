/*
 * Adapts a B2FileVersion so it can be passed through an Android Parcel and shown as a displayable,
 * downloadable item. writeToParcel writes eight values in a fixed order, with the file-info map
 * carried as a Bundle. The Parcel constructor, reached through CREATOR, reads them back in that
 * same order and rebuilds a B2FileVersion. Every accessor reads from the wrapped version. Two of
 * them turn the src_last_modified_millis file-info entry into a local date-time string.
 */
package com.evrinor.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.android.api.BzAPI;
import com.evrinor.b2.client.structures.B2FileVersion;

import java.util.HashMap;
import java.util.Map;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Wraps a B2FileVersion object as a Parcelable object.
 */
public class ParcelableB2FileVersion extends BzAPI.DisplayableItem implements Parcelable, BzDownloadable {

    private final static String TAG = ParcelableB2FileVersion.class.getSimpleName();
    /**
     * Set once by whichever constructor runs, and read by every getter and by writeToParcel; there
     * is no null check, so the B2FileVersion passed to the second constructor must not be null.
     */
    private B2FileVersion b2FileVersion;

    public ParcelableB2FileVersion(String fileId, String fileName, long contentLength, String contentSha1,
                                   String contentType, Map<String, String> fileInfo, String action, long uploadTimestamp) {
        b2FileVersion = new B2FileVersion(fileId, fileName, contentLength, contentSha1,
                contentType, fileInfo, action, uploadTimestamp);
    }

    public ParcelableB2FileVersion(B2FileVersion b2FileVersion) {
        this.b2FileVersion = b2FileVersion;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: id, name, length, sha1, type,
     * info bundle, action, timestamp. Reordering either side shifts every later value into the
     * wrong field.
     */
    protected ParcelableB2FileVersion(Parcel in) {
        String fileId = in.readString();
        String fileName = in.readString();
        long contentLength = in.readLong();
        String contentSha1 = in.readString();
        String contentType = in.readString();
        Bundle bundle = in.readBundle();
        Map<String, String> fileInfo = new HashMap<>();
        for (String key : bundle.keySet()) {
            // A key whose Bundle value is null (or not a String) is restored as the text "no
            // value", so a null map value does not round-trip as null.
            fileInfo.put(key, bundle.getString(key, "no value"));
        }
        String action = in.readString();
        long uploadTimestamp = in.readLong();

        this.b2FileVersion = new B2FileVersion(fileId, fileName, contentLength, contentSha1,
                contentType, fileInfo, action, uploadTimestamp);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(b2FileVersion.getFileId());
        out.writeString(b2FileVersion.getFileName());
        out.writeLong(b2FileVersion.getContentLength());
        out.writeString(b2FileVersion.getContentSha1());
        out.writeString(b2FileVersion.getContentType());
        // The map goes through the private overload below, which copies it into a Bundle that
        // Parcel can write.
        writeToParcel(out, b2FileVersion.getFileInfo());
        out.writeString(b2FileVersion.getAction());
        out.writeLong(b2FileVersion.getUploadTimestamp());
    }

    /**
     * Copies every entry into a fresh Bundle; fileInfo must be non-null, since entrySet() is
     * called on it directly.
     */
    private void writeToParcel(Parcel out, Map<String, String> fileInfo) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> fileInfoEntry : fileInfo.entrySet()) {
            bundle.putString(fileInfoEntry.getKey(), fileInfoEntry.getValue());
        }
        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays when unparcelling.
     */
    public static final Creator<ParcelableB2FileVersion> CREATOR = new Creator<ParcelableB2FileVersion>() {
        @Override
        public ParcelableB2FileVersion createFromParcel(Parcel in) {
            return new ParcelableB2FileVersion(in);
        }

        @Override
        public ParcelableB2FileVersion[] newArray(int size) {
            return new ParcelableB2FileVersion[size];
        }
    };

    @Override
    public String getDisplayName() {
        // The value is epoch milliseconds stored as text; Long.parseLong throws
        // NumberFormatException if it is not numeric. For example, "0" in a UTC zone gives
        // "01/01/1970 12:00:00.000 AM".
        String modTime = b2FileVersion.getFileInfo().get("src_last_modified_millis");
        if (modTime != null) {
            Instant instant = Instant.ofEpochMilli(Long.parseLong(modTime));
            LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            // Month/day/year, 12-hour clock with milliseconds and an AM/PM marker, in the device's
            // default zone.
            return dateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm:ss.SSS a"));
        }
        // Returned when the file info has no src_last_modified_millis entry.
        return "missing modification date";
    }

    @Override
    public String getName() {
        return b2FileVersion.getFileName();
    }

    @Override
    public String getID() {
        return b2FileVersion.getFileId();
    }

    @Override
    public String getBucketName() {
        return "not implemented";
    }

    @Override
    public String getPath() {
        return "not implemented";
    }

    public String getFileName() {
        return b2FileVersion.getFileName();
    }

    @Override
    public String getFileType() {
        return b2FileVersion.getContentType();
    }

    @Override
    public long getSize() {
        return b2FileVersion.getContentLength();
    }

    /**
     * Uses the same source and format as getDisplayName, but returns an empty string instead of a
     * placeholder when the entry is absent. The catch only covers Error subclasses, so a
     * NumberFormatException from a non-numeric value still reaches the caller.
     */
    public String getUploadFormattedTimestamp() {
        String uploadDate = "";
        try {
            String timestamp = b2FileVersion.getFileInfo().get("src_last_modified_millis");
            if (timestamp != null) {
                Instant instant = Instant.ofEpochMilli(Long.parseLong(timestamp));
                LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                uploadDate = dateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm:ss.SSS a"));
            }
        } catch (Error e) {
        }
        return uploadDate;
    }

}
