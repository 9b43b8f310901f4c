package com.veldarix.android.sdk.errors;

import java.util.Date;
import java.util.Map;

/**
 * Event (AppEvent)
 *
 * Contains information about an event that was logged.
 */
public final class Event {
    public final String category;
    public final String name;
    public final Map<String,String> params;
    public final long timestamp;

    /**
     * Create New Event
     *
     * @param category Event category
     * @param name Event name
     * @param params Key/Value params for event
     */
    Event(String category, String name, Map<String,String> params) {
        this.category = category;
        this.name = name;
        // The params map is stored as passed, not copied.
        this.params = params;
        // Epoch milliseconds taken at construction, which runs on the background thread rather
        // than at the trackEvent call.
        this.timestamp = new Date().getTime();
    }
}
