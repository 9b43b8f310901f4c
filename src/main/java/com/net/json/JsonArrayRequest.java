package com.net.json;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/** A request for retrieving a {@link JSONArray} response body at a given URL. */
public final class JsonArrayRequest extends JsonRequest<JSONArray> {
    /**
     * Always sends as a POST. A null array leaves the body null instead of calling toString on
     * it.
     */
    public JsonArrayRequest(String url, JSONArray requestBody, Response.Listener<JSONArray> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, (requestBody == null) ? null : requestBody.toString(),
                listener, errorListener);
    }

    @Override
    public final Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers, with "utf-8" passed to HttpHeaderParser as
            // the default.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers,
                            "utf-8"));
            // An unknown charset and malformed JSON both end as a ParseError result; nothing is
            // thrown to the caller.
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
