/*
 * Maps each AdEvent to a flat JSON object holding its app, session, user, ad, zone, event type,
 * timestamp and placement, in the set's iteration order.
 */
package com.veldarix.android.sdk.http.json;

import com.veldarix.android.sdk.model.AdEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Writes a batch of ad events as the JSON array that event/batch takes.
 */
public final class EventSerializer {

    public static JSONArray serialize(Set<AdEvent> events) {
        JSONArray array = new JSONArray();
        try {
            for (AdEvent event : events) {
                // Null fields are left out of the object rather than written as JSON null, because
                // org.json's put drops a null value.
                array.put(new JSONObject()
                        .put("appId", event.appId)
                        .put("sessionId", event.sessionId)
                        .put("userId", event.userId)
                        .put("adId", event.adId)
                        .put("zoneId", event.zoneId)
                        .put("eventType", event.eventType)
                        .put("timestamp", event.timestamp)
                        .put("placement", event.placement));
            }
        } catch (JSONException e) {
            // A JSONException ends the whole batch as an unchecked exception, so a caller never
            // gets a partial array.
            throw new IllegalStateException(e);
        }
        return array;
    }
}
