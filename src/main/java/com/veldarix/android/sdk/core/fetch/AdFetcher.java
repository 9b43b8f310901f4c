/*
 * Static front for a PayloadClient. init stores the client, addListener asks it to pick up waiting
 * slots for a listener, and acknowledge hands a slot back to be tracked. init must run first,
 * since both other calls use client directly.
 */
package com.veldarix.android.sdk.core.fetch;

import com.veldarix.android.sdk.events.PayloadClient;

import java.util.List;

/**
 * Picks up the ad content waiting for this app and tells the server when it was taken.
 */
public final class AdFetcher {
    private static PayloadClient client;

    public static synchronized void init(PayloadClient payloadClient) {
        client = payloadClient;
    }

    /**
     * The waiting slots are fetched at once and handed to the listener.
     */
    public static synchronized void addListener(Listener listener) {
        // Nothing is stored here, so every call starts its own pickup, even for a listener already
        // added.
        client.pickup(listener);
    }

    /**
     * A slot that is acknowledged is not handed out again.
     */
    public static synchronized void acknowledge(AdSlot slot) {
        client.track(slot);
    }

    public interface Listener {
        void onSlotsLoaded(List<AdSlot> slots);
    }
}
