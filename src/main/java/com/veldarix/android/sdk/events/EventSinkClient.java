/*
 * Implements EventSink by turning each batch of Event or AppError into a JSON array of uniform
 * records and posting it to the events URL or the errors URL. record gives both kinds the same
 * shape: two named strings, an optional params object and a timestamp. onError builds one extra
 * error record for a source whose session failed. send is shared with PayloadClient and posts
 * without looking at the outcome.
 */
package com.veldarix.android.sdk.events;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.net.json.JsonArrayRequest;
import com.veldarix.android.sdk.core.source.Source;
import com.veldarix.android.sdk.errors.AppError;
import com.veldarix.android.sdk.errors.Event;
import com.veldarix.android.sdk.errors.EventSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

/**
 * Sends the SDK's events and errors to their endpoints as JSON arrays.
 */
public class EventSinkClient implements EventSink {
    private final String eventsUrl;
    private final String errorsUrl;

    public EventSinkClient(String eventsUrl, String errorsUrl) {
        this.eventsUrl = eventsUrl;
        this.errorsUrl = errorsUrl;
    }

    @Override
    public void onEvents(Set<Event> events) {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            // Each event becomes {category, name, params, timestamp}; an empty set still sends an
            // empty array.
            array.put(record("category", event.category, "name", event.name, event.params, event.timestamp));
        }
        send(eventsUrl, array);
    }

    @Override
    public void onErrors(Set<AppError> errors) {
        JSONArray array = new JSONArray();
        for (AppError error : errors) {
            array.put(record("source", error.source, "message", error.message, error.params, error.timestamp));
        }
        send(errorsUrl, array);
    }

    /**
     * A session that could not be opened is reported as an error of its app and session.
     */
    @Override
    public void onError(Source source) {
        // The source is the fixed tag SESSION_INIT_FAILED and the message is appId/sessionId, so
        // app "a1" with session "s9" gives "a1/s9"; the time is taken now rather than from the
        // source.
        send(errorsUrl, new JSONArray().put(record("source", "SESSION_INIT_FAILED", "message", source.appId + "/" + source.sessionId,
                null, System.currentTimeMillis())));
    }

    private static JSONObject record(String key1, String value1, String key2, String value2, Map<String, String> params,
                                     long timestamp) {
        try {
            // A null params map is put as null, which org.json drops, so that record has no params
            // key at all.
            return new JSONObject().put(key1, value1).put(key2, value2)
                    .put("params", params == null ? null : new JSONObject(params))
                    .put("timestamp", timestamp);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Package-private so PayloadClient can reuse it; both callbacks are empty, so a failed post is
     * neither retried nor reported.
     */
    static void send(String url, JSONArray body) {
        RequestQueue.enqueue(new JsonArrayRequest(url, body,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }));
    }
}
