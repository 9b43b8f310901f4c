/*
 * Parcelable ad model whose fields are fixed at construction; Builder fills in defaults for
 * anything not set. writeToParcel and the Parcel constructor must write and read fields in the
 * same order. EventTracker reads the package-private imageUrl when building events.
 */
package com.veldarix.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldarix.android.sdk.core.item.AdItem;

import java.util.ArrayList;
import java.util.List;

public class Ad implements Parcelable {
    public final String adId;
    public final String text;
    final String imageUrl;
    public final String linkUrl;
    public final String callToAction;
    public final String badge;
    public final List<AdItem> items;
    public final long ttlSeconds;
    public final String payload;

    /**
     * Parcelable requires this static CREATOR to rebuild Ad instances and arrays from a Parcel.
     */
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. Adding a field means inserting it at the
     * same position in both methods, or later fields will read the wrong values.
     */
    protected Ad(Parcel parcel) {
        this.adId = parcel.readString();
        this.text = parcel.readString();
        this.imageUrl = parcel.readString();
        this.linkUrl = parcel.readString();
        this.callToAction = parcel.readString();
        this.badge = parcel.readString();
        // Items are rebuilt through AdItem.CREATOR, matching writeTypedList below.
        this.items = parcel.createTypedArrayList(AdItem.CREATOR);
        this.ttlSeconds = parcel.readLong();
        this.payload = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(adId);
        parcel.writeString(text);
        parcel.writeString(imageUrl);
        parcel.writeString(linkUrl);
        parcel.writeString(callToAction);
        parcel.writeString(badge);
        parcel.writeTypedList(items);
        parcel.writeLong(ttlSeconds);
        parcel.writeString(payload);
    }

    public Ad(String adId, String text, String imageUrl, String linkUrl, String callToAction,
              String badge, List<AdItem> items, long ttlSeconds, String payload) {
        this.adId = adId;
        this.text = text;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.callToAction = callToAction;
        this.badge = badge;
        // The list is stored as given, not copied, so later changes by the caller show through
        // this Ad.
        this.items = items;
        this.ttlSeconds = ttlSeconds;
        this.payload = payload;
    }

    /**
     * Yields empty strings, an empty item list and ttlSeconds of 60.
     */
    public static Ad createDefault() {
        return new Builder().build();
    }

    public static final class Builder {
        public String adId;
        public String text;
        public String imageUrl;
        public String linkUrl;
        public String callToAction;
        public String badge;
        public List<AdItem> items;
        public long ttlSeconds;
        public String payload;

        /**
         * Strings default to empty rather than null, so a built Ad never holds nulls unless a
         * caller assigns them.
         */
        public Builder() {
            this.adId = "";
            this.text = "";
            this.imageUrl = "";
            this.linkUrl = "";
            this.callToAction = "";
            this.badge = "";
            this.items = new ArrayList<>();
            this.ttlSeconds = 60;
            this.payload = "";
        }

        /**
         * Each call reuses the builder's current items list, so Ads built from one builder share
         * that list.
         */
        public final Ad build() {
            return new Ad(
                    adId, text, imageUrl, linkUrl, callToAction, badge, items, ttlSeconds, payload);
        }
    }
}
