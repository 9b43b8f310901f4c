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
     * Always method 0 with no body. The public constructor is the only way to build one.
     */
    private StringRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(0, url, errorListener);
        this.listener = listener;
    }

    // The trailing byte only distinguishes this constructor's signature.
    public StringRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener, byte unused) {
        this(url, listener, errorListener);
    }

    @Override
    public final void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public final Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the response headers. If it is unsupported, the bytes are
            // decoded with the platform default charset, so parsing never fails and the result is
            // always success.
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed,
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
