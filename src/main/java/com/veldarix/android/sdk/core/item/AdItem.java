/*
 * Carries one offered product's name and picture URL, and lets it cross Android Parcel boundaries,
 * such as inside an Intent extra, by writing and reading the two strings in a fixed order.
 */
package com.veldarix.android.sdk.core.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product that an "add to list" ad offers: its name and the URL of its picture.
 */
public final class AdItem implements Parcelable {
    public final String name;
    public final String imageUrl;

    public AdItem(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }

    private AdItem(Parcel in) {
        // Fields are read back in the order writeToParcel writes them, name then imageUrl;
        // changing one order without the other would swap the two values.
        this(in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageUrl);
    }

    /**
     * Parcelable requires this public static CREATOR field, which the platform looks up by name to
     * rebuild instances from a Parcel.
     */
    public static final Creator<AdItem> CREATOR = new Creator<AdItem>() {
        @Override
        public AdItem createFromParcel(Parcel in) {
            return new AdItem(in);
        }

        @Override
        public AdItem[] newArray(int size) {
            return new AdItem[size];
        }
    };
}
