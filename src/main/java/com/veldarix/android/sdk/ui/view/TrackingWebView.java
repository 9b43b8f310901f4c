/*
 * A hidden WebView that runs an ad's tracking HTML with JavaScript on; ZoneLoader owns one, and
 * AaZoneView loads each loaded ad's payload into it.
 */
package com.veldarix.android.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class TrackingWebView extends WebView {
    private static final String TAG = "com.veldarix.android.sdk.ui.view.c";

    @SuppressLint("SetJavaScriptEnabled")
    public TrackingWebView(Context context) {
        super(context.getApplicationContext());

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Load errors are only logged and no listener is told, so a failed tracking page does not
        // affect ad rotation.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e(TAG, "Problem loading Tracking HTML: " + error.toString());
            }
        });

        getSettings().setJavaScriptEnabled(true);
    }
}
