/*
 * GET request that decodes the raw response body into a String and passes it to a listener. Cache
 * metadata comes from the response headers.
 */
package com.net.json;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public final class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    /**
     * Always a GET with no body.
     */
    public StringRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    public final void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public final Response<String> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from the response headers. Unlike the JSON requests, no "utf-8"
        // default is passed here.
        String parsed;
        try {
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name falls back to the platform default charset, so this
            // request never reports a parse error.
            parsed = new String(response.data);
        }
        // Always succeeds, since decoding bytes always yields some string.
        return Response.success(parsed,
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
