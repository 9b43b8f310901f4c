/*
 * Posts batches of ad events to a fixed URL. Each set handed to onBatchReady is serialized into a
 * JSON array, wrapped in a Volley request and added to the shared RequestQueue, which must already
 * be initialized or the batch is dropped after a log line. Successful replies are ignored. Error
 * replies with status 400 or above are reported through EventTracker.logError along with the URL,
 * status code and response body.
 */
package com.veldarix.android.sdk.events;

import com.veldarix.android.sdk.errors.EventTracker;
import com.veldarix.android.sdk.model.AdEvent;
import com.veldarix.android.sdk.model.EventBatchHandler;
import com.veldarix.android.sdk.http.json.EventSerializer;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.net.json.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class AdEventTracker implements EventBatchHandler {
    private static final String TAG = "com.veldarix.android.sdk.b.a.a";

    private final String url;
    private final EventSerializer serializer;

    public AdEventTracker(String url) {
        this.url = url;
        this.serializer = new EventSerializer();
    }

    @Override
    public void onBatchReady(Set<AdEvent> adEvents) {
        JSONArray events = EventSerializer.serialize(adEvents);
        JsonArrayRequest request = new JsonArrayRequest(url, events,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        //Successful
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors that carry no network response, such as a failed connection, have
                        // no status code and are not reported.
                        if (error != null && error.networkResponse != null) {
                            int responseCode = error.networkResponse.statusCode;
                            if (responseCode >= 400) {

                                // The response bytes are decoded with the platform default
                                // charset.
                                String data = new String(error.networkResponse.data);
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("url", url);
                                errorData.put("status_code", Integer.toString(responseCode));
                                errorData.put("data", data);

                                EventTracker.logError(
                                        "AD_EVENT_TRACK_REQUEST_FAILED",
                                        error.getMessage(),
                                        errorData);
                            }
                        }
                    }
                });

        // The request is only sent if RequestQueue.init has run earlier; otherwise enqueue logs an
        // error and this batch is lost.
        RequestQueue.enqueue(request);
    }
}
