/*
 * Immutable holder of a slot id and its items; the list passed in is stored as it is, so the
 * caller and this field share one list object.
 */
package com.veldarix.android.sdk.core.fetch;

import com.veldarix.android.sdk.core.item.AdItem;

import java.util.ArrayList;

/**
 * Ad content waiting for this app outside a zone, e.g. items that the user chose to add to a list
 * in an ad elsewhere.
 */
public final class AdSlot {
    public final String id;
    public final ArrayList<AdItem> items;

    public AdSlot(String id, ArrayList<AdItem> items) {
        this.id = id;
        this.items = items;
    }
}
