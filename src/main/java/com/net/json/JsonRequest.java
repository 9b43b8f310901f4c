/*
 * Base for Volley requests that send an optional JSON string body encoded as UTF-8 and hand the
 * parsed result to a listener. Subclasses supply only parseNetworkResponse. When sending, Volley
 * reads getBody, and the older getPostBody forwards to it. A successful parse reaches
 * deliverResponse. Both content-type getters return the same fixed JSON type.
 */
package com.net.json;

import com.android.volley.VolleyLog;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * A request for retrieving a T type response body at a given URL that also allows for sending
 * a JSON string as a payload.
 */
public abstract class JsonRequest<T> extends Request<T> {
    /** Content type for request. */
    private static final String contentType = String.format("application/json; charset=%s",
            "utf-8");

    /**
     * Receives only successful results through deliverResponse; failures go to the error listener
     * held by Request.
     */
    private final Response.Listener<T> listener;
    private final String requestBody;

    public JsonRequest(int method, String url, String requestBody,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        // Kept as a string and encoded on each getBody call; null means the request has no body.
        this.requestBody = requestBody;
    }

    @Override
    public abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    public final void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public final byte[] getPostBody() {
        // Forwards to getBody so the legacy and current body APIs always produce the same bytes.
        return this.getBody();
    }

    @Override
    public final String getPostBodyContentType() {
        return contentType;
    }

    @Override
    public final byte[] getBody() {
        try {
            // A null body yields null rather than an empty array.
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, "utf-8");
            // After logging the failure, the request goes ahead with a null body instead of
            // throwing.
            return null;
        }
    }

    @Override
    public final String getBodyContentType() {
        return contentType;
    }
}
