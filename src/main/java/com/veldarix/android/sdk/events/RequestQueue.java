/*
 * Keeps one lazily created Volley queue for the whole process. init must run before enqueue, and
 * both are synchronized on the class so creation and adds do not interleave.
 */
package com.veldarix.android.sdk.events;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

public class RequestQueue {
    private static final String TAG = "com.veldarix.android.sdk.b.a.e";
    private static com.android.volley.RequestQueue queue;
    private RequestQueue() { }

    public static synchronized void init(Context context) {
        // Uses the application context so no Activity is retained; later calls keep the first
        // queue.
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    static synchronized void enqueue(Request<?> request) {
        if (queue != null) queue.add(request);
        else Log.e(TAG, "HTTP Request Queue has not been initialized.");
    }
}
