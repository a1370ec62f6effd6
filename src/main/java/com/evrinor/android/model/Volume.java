/*
 * Extends BackupObject with a volume type and a last-seen value, and can be built from JSON or
 * from a Parcel. The JSON constructor needs both keys present, because getString throws
 * JSONException otherwise. writeToParcel writes the superclass state first and then these two
 * values, and the private Parcel constructor reads them back in that same order.
 */
package com.evrinor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Volume extends BackupObject implements Parcelable {
    private final static String BZ_MSG_VOLUME_TYPE = "volume_type";
    private final static String BZ_MSG_VOLUME_LAST_SEEN = "volume_last_seen";

    private final String mVolumeType;
    private final long mVolumeLastSeen;

    public Volume(JSONObject jobj) throws JSONException {
        super(jobj);

        mVolumeType = jobj.getString(BZ_MSG_VOLUME_TYPE);
        // The last-seen value arrives as a JSON string and is parsed here. For example, "1500"
        // becomes 1500L, while a non-numeric string throws NumberFormatException.
        mVolumeLastSeen = Long.parseLong(jobj.getString(BZ_MSG_VOLUME_LAST_SEEN));
    }

    public String getVolumeType() {
        return mVolumeType;
    }

    public long getVolumeLastSeen() {
        return mVolumeLastSeen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeString(mVolumeType);
        out.writeLong(mVolumeLastSeen);
    }

    public static final Parcelable.Creator<Volume> CREATOR =
            new Parcelable.Creator<Volume>() {
                public Volume createFromParcel(Parcel in) {
                    return new Volume(in);
                }

                public Volume[] newArray(int size) {
                    return new Volume[size];
                }
            };

    /**
     * super(in) must consume exactly what super.writeToParcel wrote, so that the two reads below
     * line up with the values written after it.
     */
    private Volume(Parcel in) {
        super(in);

        mVolumeType = in.readString();
        mVolumeLastSeen = in.readLong();
    }
}
