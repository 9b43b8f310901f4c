/*
 * Renders one ad in a WebView and turns page and touch events into WebListener calls. A finished
 * page becomes onAdLoaded, a main-frame error becomes onAdError, and a tap becomes onAdClicked.
 * AaZoneView sets the ad and pageLoaded fields under the shared lock before each load, and
 * pageLoaded makes only the first finish or error of each load report.
 */
package com.veldarix.android.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldarix.android.sdk.model.Ad;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("ViewConstructor")
class AdWebView extends WebView {
    private static final String TAG = "com.veldarix.android.sdk.ui.view.a";

    boolean pageLoaded;
    Ad ad;
    final Lock lock;
    final WebListener listener;

    interface WebListener {
        void onAdLoaded(Ad ad);
        void onAdError();
        void onAdClicked(Ad ad);
        void onAdCleared();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context, final WebListener listener) {
        super(context.getApplicationContext());

        lock = new ReentrantLock();

        this.listener = listener;

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Colour int 0 is fully transparent, so the layout behind shows through any area the page
        // leaves blank.
        setBackgroundColor(0);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap reports a click only for an ad with a non-empty id. Move events are
                // consumed so the page does not scroll, and every other action passes on to the
                // WebView.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (ad != null && !ad.adId.isEmpty()) {
                            lock.lock();
                            try {
                                if (listener != null) listener.onAdClicked(ad);
                            } finally {
                                lock.unlock();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    default:
                        return false;
                }
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                lock.lock();
                try {
                    // onPageFinished can fire more than once for one load; pageLoaded keeps
                    // onAdLoaded to the first, and AaZoneView clears it before the next ad.
                    if (!ad.adId.isEmpty() && !pageLoaded) {
                        pageLoaded = true;
                        lock.lock();
                        try {
                            if (listener != null) listener.onAdLoaded(ad);
                        } finally {
                            lock.unlock();
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // The first error of the page itself before a load counts as failure, and later
                // finishes for that load are ignored. A failed image or favicon does not count.
                if (request.isForMainFrame() && !ad.adId.isEmpty() && !pageLoaded) {
                    pageLoaded = true;
                    lock.lock();
                    try {
                        if (listener != null) listener.onAdError();
                    } finally {
                        lock.unlock();
                    }
                }
            }

            // Returning true stops every in-page link from navigating; clicks are handled only by
            // the touch listener above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });

        getSettings().setJavaScriptEnabled(true);
    }
}
