/*
 * Parcelable holder for B2 free allowances and per-GB prices, so the values can be passed between
 * Android components in a Parcel. The public constructor takes both free amounts first and both
 * costs after, which differs from the order used in the parcel.
 */
package com.evrinor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class B2DownloadPricing implements Parcelable{

    public final long b2FreeDownloadGBPerDay;
    public final float b2DownloadCostPerGB;
    public final long b2FreeStorageGBPerMonth;
    public final float b2StorageCostPerGBPerMonth;

    public B2DownloadPricing(long b2FreeDownloadGBPerDay, long b2FreeStorageGBPerMonth, float b2DownloadCostPerGB, float b2StorageCostPerGBPerMonth){
        this.b2FreeDownloadGBPerDay=b2FreeDownloadGBPerDay;
        this.b2FreeStorageGBPerMonth=b2FreeStorageGBPerMonth;
        this.b2DownloadCostPerGB=b2DownloadCostPerGB;
        this.b2StorageCostPerGBPerMonth=b2StorageCostPerGBPerMonth;
    }

    /**
     * Reads in exactly the order writeToParcel writes: free download long, storage cost float,
     * download cost float, free storage long; changing one side without the other scrambles the
     * values.
     */
    protected B2DownloadPricing(Parcel source){
        this.b2FreeDownloadGBPerDay  = source.readLong();
        this.b2StorageCostPerGBPerMonth = source.readFloat();
        this.b2DownloadCostPerGB = source.readFloat();
        this.b2FreeStorageGBPerMonth = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.b2FreeDownloadGBPerDay);
        dest.writeFloat(this.b2StorageCostPerGBPerMonth);
        dest.writeFloat(this.b2DownloadCostPerGB);
        dest.writeLong(this.b2FreeStorageGBPerMonth);
    }

    /**
     * Parcelable requires this field; Android uses it to rebuild single instances and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<B2DownloadPricing> CREATOR = new Parcelable.Creator<B2DownloadPricing>() {
        @Override
        public B2DownloadPricing createFromParcel(Parcel source) {
            return new B2DownloadPricing(source);
        }

        @Override
        public B2DownloadPricing[] newArray(int size) {
            return new B2DownloadPricing[size];
        }
    };
}
