/*
 * Maps each keyword-intercept event to one flat JSON object for ki/track, turning its Date
 * timestamp into epoch milliseconds.
 */
package com.veldarix.android.sdk.http.json;

import com.veldarix.android.sdk.intercept.KeywordInterceptEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Writes a batch of keyword-intercept events as the JSON array that ki/track takes.
 */
public final class KiSerializer {

    public static JSONArray serialize(Set<KeywordInterceptEvent> events) {
        JSONArray array = new JSONArray();
        try {
            for (KeywordInterceptEvent event : events) {
                // A null timestamp is sent as 0 rather than left out, so the server always gets a
                // number; other null fields are dropped from the object by put.
                array.put(new JSONObject()
                        .put("sessionId", event.sessionId)
                        .put("deviceId", event.deviceId)
                        .put("adSpaceId", event.adSpaceId)
                        .put("event", event.event)
                        .put("userInput", event.userInput)
                        .put("term", event.term)
                        .put("keywordId", event.keywordId)
                        .put("campaignId", event.campaignId)
                        .put("timestamp", event.timestamp == null ? 0 : event.timestamp.getTime()));
            }
        } catch (JSONException e) {
            // As in EventSerializer, a failure aborts the whole batch instead of returning part of
            // it.
            throw new IllegalStateException(e);
        }
        return array;
    }
}
