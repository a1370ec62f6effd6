/*
 * Holds one backed-up computer as returned by the hosts API. A Host is built by Gson through the
 * @SerializedName keys, by fromJson from an org.json object, or from a Parcel. writeToParcel and
 * the Parcel constructor move all ten fields, including the locally set encryption key hex that
 * neither JSON path fills, so a Host can pass between Android components with that key kept. The
 * accessors add small rules: the OS falls back to "unknown", and the encryption flag counts as set
 * only when it is 1.
 */
package com.evrinor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.android.api.BzAPI;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Host extends BzAPI.DisplayableItem implements Parcelable {
    private static final String BZ_MSG_LICENSE_STATE = "license_state";
    private static final String BZ_MSG_NUM_FILES_BACKED_UP = "num_files_backed_up";
    private static final String BZ_MSG_NUM_BYTES_BACKED_UP = "num_bytes_backed_up";
    private static final String BZ_MSG_HAS_PRIVATE_ENCRYPTION = "has_private_encryption";
    private static final String BZ_MSG_HOST_OS = "host_os";

    /**
     * These are the exact, case-sensitive host_os values that isMac and isWindows compare against;
     * any other value, including the "unknown" fallback, matches neither.
     */
    private static final String BZ_MAC_HOST = "mac";
    private static final String BZ_WINDOWS_HOST = "win32";

    @SerializedName("display_name")
    private String mDisplayName;
    @SerializedName("size_in_bytes")
    private long mSizeInBytes;
    @SerializedName("last_backup_date_milllis")
    private final long mLastBackupDateInMilliseconds;
    @SerializedName("hguid")
    private final String mHguid;
    @SerializedName(BZ_MSG_NUM_FILES_BACKED_UP)
    private final long mNumFilesBackedUp;
    @SerializedName(BZ_MSG_NUM_BYTES_BACKED_UP)
    private final long mNumBytesBackedUp;
    @SerializedName(BZ_MSG_HOST_OS)
    private final String mHostOS;
    @SerializedName(BZ_MSG_LICENSE_STATE)
    private final String mLicenseState;
    /**
     * Stored as an int flag; the fromJson path narrows it to 0 or 1, and
     * getHasPrivateEncryptionKey treats only 1 as true.
     */
    @SerializedName(BZ_MSG_HAS_PRIVATE_ENCRYPTION)
    private final int mHasPrivateEncryptionKey;

    /**
     * Not part of any JSON mapping: it stays null until setPrivateEncryptionKeyHex is called,
     * travels only through the Parcel, and is read by LoadTreeViewModel for the tree request.
     */
    private String mPrivateEncryptionKeyHex = null;

    /**
     * Parcelable requires this static field: Android looks it up by name to rebuild a Host from a
     * Parcel or to create typed arrays.
     */
    public static final Parcelable.Creator<Host> CREATOR = new Parcelable.Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };

    /**
     * Each value is read with getString, which also accepts a JSON number and yields its text, and
     * is then parsed; for example "1048576" for size_in_bytes becomes 1048576L. A missing key
     * throws JSONException and non-numeric text throws NumberFormatException, so a Host is either
     * built whole or not at all.
     */
    static public Host fromJson(final JSONObject obj) throws NumberFormatException, JSONException {
        return new Host(
                obj.getString("display_name"),
                Long.parseLong(obj.getString("size_in_bytes")),
                Long.parseLong(obj.getString("last_backup_date_milllis")),
                obj.getString("hguid"),
                Long.parseLong(obj.getString(BZ_MSG_NUM_FILES_BACKED_UP)),
                Long.parseLong(obj.getString(BZ_MSG_NUM_BYTES_BACKED_UP)),
                obj.getString(BZ_MSG_HOST_OS),
                obj.getString(BZ_MSG_LICENSE_STATE),
                Integer.parseInt(obj.getString(BZ_MSG_HAS_PRIVATE_ENCRYPTION))
        );
    }

    private Host(final String displayName,
                 final long sizeInBytes,
                 final long lastBackupDateInMilliseconds,
                 final String hguid,
                 final long numFilesBackedUp,
                 final long numBytesBackedUp,
                 final String hostOS,
                 final String licenseState,
                 final int hasPrivateEncryptionKey) {
        this.mDisplayName = displayName;
        this.mSizeInBytes = sizeInBytes;
        this.mLastBackupDateInMilliseconds = lastBackupDateInMilliseconds;
        this.mHguid = hguid;
        this.mNumFilesBackedUp = numFilesBackedUp;
        this.mNumBytesBackedUp = numBytesBackedUp;
        this.mHostOS = hostOS;
        this.mLicenseState = licenseState;
        // Any value other than 1, such as 2 or -1, is stored as 0, so the flag keeps to the two
        // values that the byte in writeToParcel carries.
        this.mHasPrivateEncryptionKey = (hasPrivateEncryptionKey == 1) ? 1 : 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; Parcel values carry no
     * names, so reordering one method without the other would put values into the wrong fields.
     */
    private Host(final Parcel in) {
        this.mDisplayName = in.readString();
        this.mSizeInBytes = in.readLong();
        this.mLastBackupDateInMilliseconds = in.readLong();
        this.mHguid = in.readString();
        this.mNumFilesBackedUp = in.readLong();
        this.mNumBytesBackedUp = in.readLong();
        this.mHostOS = in.readString();
        this.mLicenseState = in.readString();
        // The byte is taken as is, so this path skips the 0/1 narrowing done by the other
        // constructor.
        this.mHasPrivateEncryptionKey = in.readByte();
        this.mPrivateEncryptionKeyHex = in.readString();
    }

    @Override
    public final String getDisplayName() {
        return this.mDisplayName;
    }

    public long getSizeInBytes() {
        return this.mSizeInBytes;
    }

    public long getLastBackupDateInMilliseconds() {
        return this.mLastBackupDateInMilliseconds;
    }

    public String getHguid() {
        return this.mHguid;
    }

    public long getNumFilesBackedUp() {
        return this.mNumFilesBackedUp;
    }

    public long getNumBytesBackedUp() {
        return this.mNumBytesBackedUp;
    }

    /**
     * Never returns null: a host parsed without host_os reports "unknown", which lets isMac and
     * isWindows call equals without a null check.
     */
    public String getHostOS() {
        if (this.mHostOS == null) {
            return "unknown";
        }
        return this.mHostOS;
    }

    public boolean isMac() {
        return getHostOS().equals(BZ_MAC_HOST);
    }

    public boolean isWindows() {
        return getHostOS().equals(BZ_WINDOWS_HOST);
    }

    public String getLicenseState() { return this.mLicenseState; }

    public boolean getHasPrivateEncryptionKey() {
        return (this.mHasPrivateEncryptionKey == 1) ? true : false;
    }

    public String getPrivateEncryptionKeyHex() {
        return this.mPrivateEncryptionKeyHex;
    }

    public void setPrivateEncryptionKeyHex(final String pek) {
        this.mPrivateEncryptionKeyHex = pek;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mDisplayName);
        dest.writeLong(this.mSizeInBytes);
        dest.writeLong(this.mLastBackupDateInMilliseconds);
        dest.writeString(this.mHguid);
        dest.writeLong(this.mNumFilesBackedUp);
        dest.writeLong(this.mNumBytesBackedUp);
        dest.writeString(this.mHostOS);
        dest.writeString(this.mLicenseState);
        // A byte is enough to hold the 0 or 1 that the fromJson constructor stores.
        dest.writeByte((byte)this.mHasPrivateEncryptionKey);
        dest.writeString(this.mPrivateEncryptionKeyHex);
    }

};
