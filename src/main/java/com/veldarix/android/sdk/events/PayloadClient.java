/*
 * Fetches waiting ad slots from the pickup URL and reports a taken slot to the tracking URL.
 * pickup posts an empty array, turns each object in the reply into an AdSlot made of its id and
 * items, and passes the whole list to the AdFetcher listener at once. track builds a single
 * picked_up record and posts it through EventSinkClient.send.
 */
package com.veldarix.android.sdk.events;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.net.json.JsonArrayRequest;
import com.veldarix.android.sdk.core.fetch.AdFetcher;
import com.veldarix.android.sdk.core.fetch.AdSlot;
import com.veldarix.android.sdk.http.json.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the payload server: pickup returns the slots waiting for this app, tracking is told
 * which one was taken.
 */
public class PayloadClient {
    private final String pickupUrl;
    private final String trackingUrl;

    public PayloadClient(String pickupUrl, String trackingUrl) {
        this.pickupUrl = pickupUrl;
        this.trackingUrl = trackingUrl;
    }

    public void pickup(final AdFetcher.Listener listener) {
        RequestQueue.enqueue(new JsonArrayRequest(pickupUrl, new JSONArray(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Slots keep the reply's order; an empty reply still calls onSlotsLoaded,
                        // with an empty list.
                        List<AdSlot> slots = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject slot = response.getJSONObject(i);
                                slots.add(new AdSlot(slot.getString("id"), ResponseParser.parseItems(slot.optJSONArray("items"))));
                            }
                        } catch (JSONException e) {
                            // One malformed slot, such as one without an id, drops the whole
                            // reply: the listener is not called, so slots parsed before it are not
                            // delivered either.
                            return;
                        }
                        listener.onSlotsLoaded(slots);
                    }
                },
                new Response.ErrorListener() {
                    // A network failure is silent as well, and the listener hears nothing.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }));
    }

    public void track(AdSlot slot) {
        JSONArray body;
        try {
            // The body is a one-element array, for example [{"id":"slot-1","event":"picked_up"}].
            body = new JSONArray().put(new JSONObject().put("id", slot.id).put("event", "picked_up"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        EventSinkClient.send(trackingUrl, body);
    }
}
