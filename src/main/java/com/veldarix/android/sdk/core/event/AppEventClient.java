/*
 * Single static pass-through that hands SDK events, with their name and parameters unchanged, to
 * the EventTracker in the errors package.
 */
package com.veldarix.android.sdk.core.event;

import com.veldarix.android.sdk.errors.EventTracker;

import java.util.Map;

/**
 * Records the SDK's own events, such as a zone loaded or an ad clicked, for the events endpoint.
 */
public final class AppEventClient {

    public static void trackSdkEvent(String name, Map<String, String> params) {
        EventTracker.trackEvent(name, params);
    }
}
