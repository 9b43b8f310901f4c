package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for an Analytics tracker: hits go nowhere. */
public class Tracker {

    public void set(String key, String value) {
    }

    /**
     * Drops hits; the real tracker sends them.
     */
    public void send(Map<String, String> hit) {
    }
}
