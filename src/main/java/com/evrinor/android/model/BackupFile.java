/*
 * Adds an optional B2 file id to a backup entry, read from JSON or from a Parcel after the fields
 * BackupObject handles.
 */
package com.evrinor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupFile extends BackupObject implements Parcelable {

    private final static String BZ_MSG_BZ_FILE_ID = "bz_file_id";

    private final String mBzFileId;

    public BackupFile(JSONObject file) throws JSONException {
        super(file);
        // isNull is true both for a missing key and for JSON null, so either case leaves the id
        // null instead of throwing.
        if (!file.isNull(BZ_MSG_BZ_FILE_ID)) {
            mBzFileId = file.getString(BZ_MSG_BZ_FILE_ID);
        } else {
            mBzFileId = null;
        }
    }

    public String getBzFileId() {
        return mBzFileId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Parent fields are written first, and the private Parcel constructor reads them back in
        // the same order before the id, so the two must change together.
        super.writeToParcel(parcel, flags);
        parcel.writeString(mBzFileId);
    }

    /**
     * Needed so that unparceling yields a BackupFile carrying the id rather than a bare
     * BackupObject.
     */
    public static final Parcelable.Creator<BackupFile> CREATOR = new Parcelable.Creator<BackupFile>() {
        @Override
        public BackupFile createFromParcel(Parcel parcel) {
            return new BackupFile(parcel);
        }

        @Override
        public BackupFile[] newArray(int size) {
            return new BackupFile[size];
        }
    };

    private BackupFile(Parcel parcel) {
        super(parcel);
        mBzFileId = parcel.readString();
    }

}
