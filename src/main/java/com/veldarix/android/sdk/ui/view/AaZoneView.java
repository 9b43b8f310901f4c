/*
 * Shows one rotating ad zone inside a layout. A ZoneLoader picks ads from the zone config, an
 * AdWebView renders the chosen ad, and this view listens to both. Callers set the zone with
 * loadZone, then register or subscribe to attach to the loader. Ads then flow from the loader to
 * onAdSelected, then to the web view load, then to onAdLoaded, which tracks the impression and
 * schedules the next refresh. Errors, empty zones and cleared ads go back to the loader to
 * schedule a refresh, and the optional Lifecycle hears start when an ad loads and stop on empty or
 * error.
 */
package com.veldarix.android.sdk.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldarix.android.sdk.dimens.Size;
import com.veldarix.android.sdk.core.event.AppEventClient;
import com.veldarix.android.sdk.model.Ad;
import com.veldarix.android.sdk.model.EventTracker;
import com.veldarix.android.sdk.zones.AdZone;
import com.veldarix.android.sdk.ui.activity.AaWebViewPopupActivity;
import com.veldarix.android.sdk.ui.listener.AdListener;
import com.veldarix.android.sdk.ui.listener.ListenerRegistry;

import java.util.HashMap;
import java.util.Map;

public class AaZoneView extends RelativeLayout implements AdWebView.WebListener, ZoneLoader.ZoneLoaderListener {
    private static final String TAG = AaZoneView.class.getName();

    private ZoneLoader loader;
    /**
     * False while the view is hidden; ads selected in that state are not loaded.
     */
    private boolean visible;
    private AdWebView webView;
    /**
     * Optional host hooks; unsubscribe sets this to null.
     */
    public Lifecycle lifecycle;

    /**
     * Taken from the zone's "port" size on the first zone update; zero means not yet chosen.
     */
    private int width;
    private int height;

    /**
     * Each constructor passes the application context up, so the view never holds an Activity;
     * this is why the click handlers below must add FLAG_ACTIVITY_NEW_TASK before startActivity.
     */
    public AaZoneView(Context context) {
        super(context.getApplicationContext());
        visible = true;
        setup(context);
    }

    public AaZoneView(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        visible = true;
        setup(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AaZoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        visible = true;
        setup(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AaZoneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context.getApplicationContext(), attrs, defStyleAttr, defStyleRes);
        visible = true;
        setup(context);
    }

    /**
     * Creates the loader and web view; addView is posted to the main looper, so the web view joins
     * the layout only after the constructor returns.
     */
    private void setup(Context context) {
        loader = new ZoneLoader(context.getApplicationContext());

        webView = new AdWebView(context.getApplicationContext(), this);

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable render = new Runnable() {
            @Override
            public void run() {
                addView(webView);
            }
        };

        handler.post(render);
    }

    /**
     * Must run before register or subscribe, because the loader uses zoneId to look up its zone
     * when config arrives. Any later call does nothing and sends no event.
     */
    public final void loadZone(String zoneId) {
        if (loader != null) {
            // The zone id is only taken once
            if (loader.zoneId == null) {
                loader.zoneId = zoneId;
                Map<String, String> params = new HashMap<>();
                params.put("zone_id", zoneId);
                AppEventClient.trackSdkEvent("zone_loaded", params);
            }
        }
    }

    /**
     * Attaching makes the loader a config listener and tries a selection at once; before the first
     * config arrives, that selection returns without doing anything.
     */
    public final void register() {
        if (loader != null) {
            loader.attach(this);
        }
    }

    /**
     * The shared registry's listeners receive the click events of ads whose call to action is "c".
     */
    public final void subscribe(AdListener listener) {
        register();
        ListenerRegistry.getInstance().addListener(listener);
    }

    /**
     * Removes the listener under the registry lock, then detaches the loader, which ends the
     * current impression if the ad was ready.
     */
    public final void unsubscribe(AdListener listener) {
        ListenerRegistry listenerRegistry = ListenerRegistry.getInstance();
        listenerRegistry.lock.lock();
        try {
            listenerRegistry.listeners.remove(listener);
        } finally {
            listenerRegistry.lock.unlock();
        }
        if (loader != null) {
            loader.detach();
        }
        lifecycle = null;
    }

    private void notifyStop() {
        if (lifecycle != null) {
            lifecycle.stop();
        }
    }

    @Override
    public final void onZoneUpdated(AdZone zone) {
        // The size is fixed on the first update. For example, with no "port" entry both become
        // MATCH_PARENT (-1), which is non-zero, so later zones never change them.
        if (width == 0 || height == 0) {
            Size portSize = zone.adsByKey.get("port");

            width = portSize == null ? LayoutParams.MATCH_PARENT : portSize.width;
            height = portSize == null ? LayoutParams.MATCH_PARENT : portSize.height;
        }

        // Layout changes are posted to the main looper because the loader may call from another
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable render = new Runnable() {
            @Override
            public void run() {
                webView.setLayoutParams(new LayoutParams(width, height));
            }
        };

        handler.post(render);
    }

    @Override
    public final void onAdSelected(final Ad ad) {
        // Selections that arrive while the view is hidden are dropped.
        if (visible) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable render = new Runnable() {
                @Override
                public void run() {
                    // pageLoaded is reset under the web view lock, so the next page finish for
                    // this ad fires onAdLoaded exactly once.
                    webView.lock.lock();
                    try {
                        webView.ad = ad;
                        webView.pageLoaded = false;
                        webView.loadUrl(webView.ad.linkUrl);
                    } finally {
                        webView.lock.unlock();
                    }
                }
            };

            handler.post(render);
        }
    }

    @Override
    public final void onAdEmpty() {
        // Stops the lifecycle at once, then swaps in a blank page on the main thread.
        notifyStop();

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable render = new Runnable() {
            @Override
            public void run() {
                // Replaces the ad with a blank page
                webView.lock.lock();
                try {
                    webView.ad = Ad.createDefault();
                    webView.loadData("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /><style>body{width:100px;height100px;}</style></head><body></body></html>",
                            "text/html", null);
                    // The lock is reentrant, so taking it again on the same thread only raises its
                    // hold count.
                    webView.lock.lock();
                    try {
                        if (webView.listener != null) {
                            // The listener is this view, so onAdCleared hands control back to the
                            // loader to schedule the next refresh.
                            webView.listener.onAdCleared();
                        }
                    } finally {
                        webView.lock.unlock();
                    }
                } finally {
                    webView.lock.unlock();
                }
            }
        };

        handler.post(render);
    }

    @Override
    public final void onAdLoaded(Ad ad) {
        // Runs after the ad page finishes loading. It marks the ad ready so a later selection or
        // detach can end its impression, sends the payload to the hidden tracking view, and starts
        // the refresh timer.
        if (loader != null) {
            loader.adLock.lock();
            try {
                loader.adReady = true;
                EventTracker.trackImpression(ad);
                loader.trackingView.loadData(ad.payload, "text/html", null);
                loader.scheduleRefresh();
            } finally {
                loader.adLock.unlock();
            }
            if (lifecycle != null) {
                lifecycle.start();
            }
        }
    }

    @Override
    public final void onAdError() {
        // A failed page is handled like a finished ad: the loader's ad is reset and the timer
        // still starts, so rotation continues.
        if (loader != null) {
            loader.adLock.lock();
            try {
                loader.adReady = true;
                loader.ad = Ad.createDefault();
                loader.scheduleRefresh();
            } finally {
                loader.adLock.unlock();
            }
            notifyStop();
        }
    }

    @Override
    public final void onAdClicked(Ad ad) {
        if (loader != null) {
            String actionType = ad.callToAction;
            // "c": content handed to the listeners, "l": external link, "p": in-app popup
            switch (actionType) {
                // Content actions record an SDK event and go to the subscribed listeners instead
                // of leaving the app.
                case "c": {
                    Map<String, String> params = new HashMap<>();
                    params.put("ad_id", ad.adId);
                    AppEventClient.trackSdkEvent("atl_ad_clicked", params);
                    ZoneLoader.notifyAdClicked(ad);
                    return;
                }
                case "l": {
                    EventTracker.trackInteraction(ad);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The "l" action opens ad.badge in another app through ACTION_VIEW.
                    intent.setData(Uri.parse(ad.badge));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    loader.appContext.startActivity(intent);
                    return;
                }
                case "p": {
                    EventTracker.trackInteraction(ad);
                    // The "p" action shows the ad in the SDK's own popup activity, started from
                    // the application context.
                    Intent intent = AaWebViewPopupActivity.createActivity(loader.appContext, ad);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    loader.appContext.startActivity(intent);
                    return;
                }
                default:
                    Log.w(ZoneLoader.TAG, "Cannot handle Action type: " + actionType);
                    break;
            }
        }
    }

    /**
     * Reached through onAdEmpty after the blank page loads; like the error path, it resets the
     * loader's ad and starts the refresh timer.
     */
    @Override
    public final void onAdCleared() {
        if (loader != null) {
            loader.adLock.lock();
            try {
                loader.adReady = true;
                loader.ad = Ad.createDefault();
                loader.scheduleRefresh();
            } finally {
                loader.adLock.unlock();
            }
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // VISIBLE reattaches and tries a new selection; GONE and INVISIBLE detach, which ends the
        // current impression.
        switch (visibility) {
            case View.VISIBLE:
                visible = true;
                if (loader != null) {
                    loader.attach(this);
                }
                break;
            case View.GONE:
            case View.INVISIBLE:
                pause();
                break;
        }
    }

    private void pause() {
        visible = false;
        if (loader != null) {
            loader.detach();
        }
    }

    /**
     * Host hooks: start is called after an ad page loads, and stop when the zone is empty or the
     * ad fails.
     */
    public interface Lifecycle {
        void start();
        void stop();
    }
}
