/*
 * Record of one tracked ad event with identifying strings, an event type and a creation timestamp.
 * The constructor is package-private, so only code in this package, such as EventTracker, creates
 * events.
 */
package com.veldarix.android.sdk.model;

import java.util.Date;

public final class AdEvent {
    public final String appId;
    public final String sessionId;
    public final String userId;
    public final String adId;
    private final String itemId;
    public final String zoneId;
    public final String eventType;
    public final long timestamp;
    public final String placement;

    AdEvent(String appId, String sessionId, String userId, String adId, String itemId,
            String zoneId, String eventType, String placement) {
        this.appId = appId;
        this.sessionId = sessionId;
        this.userId = userId;
        this.adId = adId;
        this.itemId = itemId;
        this.zoneId = zoneId;
        this.eventType = eventType;
        // Milliseconds since the epoch, taken from the clock when the event is created rather than
        // passed in.
        this.timestamp = new Date().getTime();
        this.placement = placement;
    }
}
