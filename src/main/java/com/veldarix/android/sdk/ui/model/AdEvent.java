/*
 * Wraps a clicked Ad for AdListeners: the app reads items and then calls acknowledge, which
 * records the ad's interaction through EventTracker.
 */
package com.veldarix.android.sdk.ui.model;

import com.veldarix.android.sdk.core.item.AdItem;
import com.veldarix.android.sdk.model.Ad;
import com.veldarix.android.sdk.model.EventTracker;

import java.util.List;

/**
 * A click on an "add to list" ad, with the items that it offers.
 */
public final class AdEvent {
    public final List<AdItem> items;
    private final Ad ad;

    private AdEvent(Ad ad) {
        this.ad = ad;
        // items is the ad's own list object, so a change made through either one is seen through
        // both.
        this.items = ad.items;
    }

    public static AdEvent create(Ad ad) {
        return new AdEvent(ad);
    }

    /**
     * The app took the items: this counts as the ad's interaction.
     */
    public void acknowledge() {
        // Nothing guards against repeats, so each call invokes trackInteraction again.
        EventTracker.trackInteraction(ad);
    }
}
