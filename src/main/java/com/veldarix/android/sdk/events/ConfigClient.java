/*
 * Builds a JSON body from a cache entry's source and name, posts it through the shared
 * RequestQueue, and hands the parsed reply back to the cache's LoadListener. An empty entry name
 * selects the session/init URL and any other name selects the ad/get URL. The listener hears
 * either onEntry with the parsed entry or onLoadFailure, and both are called from the request's
 * callbacks.
 */
package com.veldarix.android.sdk.events;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.net.json.JsonObjectRequest;
import com.veldarix.android.sdk.cache.CacheCallback;
import com.veldarix.android.sdk.cache.CacheEntry;
import com.veldarix.android.sdk.http.json.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the session from the ad server: session/init for an entry with no session name yet,
 * ad/get to refresh one.
 */
public class ConfigClient {
    private final String sessionInitUrl;
    private final String adGetUrl;

    public ConfigClient(String sessionInitUrl, String adGetUrl) {
        this.sessionInitUrl = sessionInitUrl;
        this.adGetUrl = adGetUrl;
    }

    public void load(final CacheEntry entry, final CacheCallback.LoadListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("appId", entry.source.appId)
                    .put("sessionId", entry.source.sessionId)
                    .put("placement", entry.source.placement)
                    .put("name", entry.name);
        } catch (JSONException e) {
            // put fails only on a null key or a non-finite number, and here the keys are literals
            // and the values are strings; a null value just leaves its key out.
            throw new IllegalStateException(e);
        }
        // entry.name must not be null, or this throws before anything is sent; a fresh entry named
        // "" goes to sessionInitUrl, while one named "home" goes to adGetUrl.
        RequestQueue.enqueue(new JsonObjectRequest(entry.name.isEmpty() ? sessionInitUrl : adGetUrl, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            listener.onEntry(ResponseParser.parseEntry(entry.source, response));
                        } catch (JSONException e) {
                            // A reply that lacks a required field, such as an ad's adId, is
                            // treated the same way as a network error.
                            listener.onLoadFailure();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onLoadFailure();
                    }
                }));
    }
}
