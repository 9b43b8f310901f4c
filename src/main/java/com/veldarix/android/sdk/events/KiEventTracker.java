/*
 * Posts sets of keyword-intercept events to a fixed URL. onEvents serializes the set into a JSON
 * array with the static KiSerializer.serialize, wraps it in a Volley request and adds it to the
 * shared RequestQueue. Replies are ignored on success. On failure, only replies with status 400 or
 * above are reported through EventTracker.logError with the URL, status code and body. The request
 * depends on RequestQueue.init having already been called.
 */
package com.veldarix.android.sdk.events;

import com.veldarix.android.sdk.errors.EventTracker;
import com.veldarix.android.sdk.intercept.KeywordEventListener;
import com.veldarix.android.sdk.intercept.KeywordInterceptEvent;
import com.veldarix.android.sdk.http.json.KiRequestFactory;
import com.veldarix.android.sdk.http.json.KiSerializer;
import com.veldarix.android.sdk.http.json.ResponseParser;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.net.json.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class KiEventTracker implements KeywordEventListener {
    private static final String TAG = "com.veldarix.android.sdk.b.a.c";

    private final String name;
    private final KiSerializer converter;
    private final KiRequestFactory serializer;
    private final ResponseParser responseParser;
    private final String url;

    /**
     * The name is stored but is not used by the request path shown here.
     */
    public KiEventTracker(String name, String url) {
        this.name = name;
        this.serializer = new KiRequestFactory();
        this.responseParser = new ResponseParser();
        this.url = url;
        this.converter = new KiSerializer();
    }

    @Override
    public void onEvents(Set<KeywordInterceptEvent> events) {
        JSONArray data = KiSerializer.serialize(events);
        JsonArrayRequest request = new JsonArrayRequest(url, data,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        //Handle Event Response
                        //No action is taken so no need to respond
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Without a networkResponse there is no status code or body to report, so
                        // those failures pass silently.
                        if (error != null && error.networkResponse != null) {
                            int responseCode = error.networkResponse.statusCode;
                            // Only client and server error statuses are reported: for example, 404
                            // and 500 are logged, while a 3xx reply reaching here is not.
                            if (responseCode >= 400) {

                                // The body is decoded with the default charset and sent as-is in
                                // the "data" field.
                                String data = new String(error.networkResponse.data);
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("url", url);
                                errorData.put("status_code", Integer.toString(responseCode));
                                errorData.put("data", data);

                                EventTracker.logError(
                                        "KI_EVENT_REQUEST_FAILED",
                                        error.getMessage(),
                                        errorData);
                            }
                        }
                    }
                });

        // If the queue has not been initialized, enqueue only logs an error and these events are
        // not sent.
        RequestQueue.enqueue(request);
    }
}
