/*
 * Holds one backed-up item's metadata, built from a JSON message or from a Parcel and unchanged
 * after construction. The JSON constructor requires every key it reads. The Parcel pair writes and
 * reads the same nine fields in one fixed order. Both constructors are package-private, so
 * subclasses in this package such as BackupFile can chain to them.
 */
package com.evrinor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupObject implements Parcelable {

    private final static String BZ_MSG_MIME_TYPE = "mime_type";
    private final static String BZ_MSG_VOLUME_ID = "volume_id";
    private final static String BZ_MSG_FULLY_QUALIFIED_FILE_NAME = "fully_qualified_file_name";
    private final static String BZ_MSG_DOT = "dot";
    private final static String BZ_MSG_DOT_DOT = "dot_dot";

    private final String mDisplayName;
    private final String mMimeType;
    private final String mVolumeId;
    private final String mFullyQualifiedFileName;
    private final String mVolatileFileId;
    private final String mDot;
    private final String mDotDot;
    private final long mSizeInBytes;
    private final long mLastBackupDateInMillis;

    /**
     * getString throws JSONException for any missing key, so a message lacking one field fails the
     * whole object.
     */
    BackupObject(JSONObject file) throws JSONException {
        mDisplayName = file.getString("display_name");
        mMimeType = file.getString(BZ_MSG_MIME_TYPE);
        mVolumeId = file.getString(BZ_MSG_VOLUME_ID);
        mFullyQualifiedFileName = file.getString(BZ_MSG_FULLY_QUALIFIED_FILE_NAME);
        mVolatileFileId = file.getString("volatile_file_id");
        mDot = file.getString(BZ_MSG_DOT);
        mDotDot = file.getString(BZ_MSG_DOT_DOT);
        // Size and date arrive as JSON strings and are parsed here, so "1048576" becomes 1048576L,
        // while non-numeric text throws NumberFormatException.
        mSizeInBytes = Long.parseLong(file.getString("size_in_bytes"));
        mLastBackupDateInMillis = Long.parseLong(
                file.getString("last_backup_date_milllis"));
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getVolumeId() {
        return mVolumeId;
    }

    public String getFullyQualifiedFileName() {
        return mFullyQualifiedFileName;
    }

    public String getVolatileFileId() {
        return mVolatileFileId;
    }

    public String getDot() {
        return mDot;
    }

    public String getDotDot() {
        return mDotDot;
    }

    public long getSizeInBytes() {
        return mSizeInBytes;
    }

    public long getLastBackupDateInMillis() {
        return mLastBackupDateInMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here must match the Parcel constructor below field for field, and BackupFile
        // appends its own field after these nine.
        parcel.writeString(mDisplayName);
        parcel.writeString(mMimeType);
        parcel.writeString(mVolumeId);
        parcel.writeString(mFullyQualifiedFileName);
        parcel.writeString(mVolatileFileId);
        parcel.writeString(mDot);
        parcel.writeString(mDotDot);
        parcel.writeLong(mSizeInBytes);
        parcel.writeLong(mLastBackupDateInMillis);
    }

    /**
     * Creates only a base BackupObject; a subclass needs its own CREATOR to restore its extra
     * fields.
     */
    public final static Parcelable.Creator<BackupObject> CREATOR =
            new Parcelable.Creator<BackupObject>() {

                @Override
                public BackupObject createFromParcel(Parcel parcel) {
                    return new BackupObject(parcel);
                }

                @Override
                public BackupObject[] newArray(int size) {
                    return new BackupObject[size];
                }
            };

    BackupObject(Parcel parcel) {
        mDisplayName = parcel.readString();
        mMimeType = parcel.readString();
        mVolumeId = parcel.readString();
        mFullyQualifiedFileName = parcel.readString();
        mVolatileFileId = parcel.readString();
        mDot = parcel.readString();
        mDotDot = parcel.readString();
        mSizeInBytes = parcel.readLong();
        mLastBackupDateInMillis = parcel.readLong();
    }

}
