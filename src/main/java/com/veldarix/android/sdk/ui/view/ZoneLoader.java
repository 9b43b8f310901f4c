/*
 * Holds one zone's config, rotates through its ads and reports each choice to a
 * ZoneLoaderListener. While attached it listens to ConfigManager: a config arrival stores the zone
 * and selects an ad if none is set, and each selection first ends the previous ad's impression.
 * After an ad loads or fails, scheduleRefresh starts a one-shot Timer of ad.ttlSeconds, whose task
 * clears refreshPending and selects the next ad. Three locks guard the config fields, the ad
 * fields and the refresh flag.
 */
package com.veldarix.android.sdk.ui.view;

import android.content.Context;

import com.veldarix.android.sdk.cache.CacheEntry;
import com.veldarix.android.sdk.cache.ConfigManager;
import com.veldarix.android.sdk.model.Ad;
import com.veldarix.android.sdk.model.EventTracker;
import com.veldarix.android.sdk.zones.AdZone;
import com.veldarix.android.sdk.ui.listener.AdListener;
import com.veldarix.android.sdk.ui.listener.EventRegistry;
import com.veldarix.android.sdk.ui.listener.ListenerRegistry;
import com.veldarix.android.sdk.ui.model.AdEvent;
import com.veldarix.android.sdk.ui.model.AdPreparer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class ZoneLoader implements ConfigManager.ConfigListener {
    static final String TAG = "com.veldarix.android.sdk.ui.view.b";

    /**
     * Set once by AaZoneView.loadZone and used as the key into every config entry.
     */
    String zoneId;
    private boolean configured;

    private boolean refreshPending;
    private boolean impressionSent;
    /**
     * Starts at a random value from 0 to 9, so rotation begins at a random item.
     */
    private int adIndex;
    /**
     * True once the current ad's page has loaded or failed; impressions are ended only for ready
     * ads.
     */
    boolean adReady;

    final Context appContext;
    final TrackingWebView trackingView;

    private AdZone config;
    Ad ad;
    private ZoneLoaderListener listener;

    private final Lock stateLock = new ReentrantLock();
    final Lock adLock = new ReentrantLock();
    private final Lock refreshLock = new ReentrantLock();

    interface ZoneLoaderListener {
        void onAdSelected(Ad ad);
        void onZoneUpdated(AdZone zone);
        void onAdEmpty();
    }

    ZoneLoader(Context context) {
        this.appContext = context.getApplicationContext();
        this.trackingView = new TrackingWebView(context.getApplicationContext());
        this.configured = false;
        this.config = AdZone.empty();
        this.adIndex = (int) (Math.random() * 10);
    }

    /**
     * Replaces any earlier listener, then tries a selection; before the first config arrives,
     * selectAd returns at once.
     */
    final void attach(ZoneLoaderListener listener) {
        this.listener = listener;
        ConfigManager.addListener(this);
        selectAd();
    }

    /**
     * A second detach finds the listener null and returns, so the impression is not ended twice.
     */
    final void detach() {
        if (listener == null) {
            return;
        }

        listener = null;
        reportImpression();

        ConfigManager.removeListener(this);
    }

    private void updateZone(AdZone zone) {
        stateLock.lock();
        try {
            configured = true;
            config = zone;
        } finally {
            stateLock.unlock();
        }

        // Only the first stored zone triggers a selection; later zones wait for the refresh timer
        // to rotate.
        if (ad == null) {
            selectAd();
        }
    }

    private void selectAd() {
        // Nothing to do before a config has arrived or while a refresh is pending
        if (!configured || refreshPending) {
            return;
        }

        reportImpression();

        adLock.lock();
        try {
            if (config.hasItems()) {
                // Round robin from the random start: with adIndex 7 and three items, the picks are
                // 1, 2, 0, 1.
                int pos = adIndex % (config.items.size());
                adIndex++;

                ad = config.items.get(pos);
                // A fresh pick is not ready yet and its impression has not been ended.
                adReady = false;
                impressionSent = false;
            } else {
                // With no items, the default Ad is stored and adIndex stays unchanged.
                ad = Ad.createDefault();
            }
        } finally {
            adLock.unlock();
        }

        deliverAd();
    }

    private void deliverAd() {
        if (ad.adId.isEmpty()) {
            notifyAdEmpty();
        } else {
            notifyAdReady(ad);
        }
    }

    /**
     * Ends the impression at most once for each ready ad that has a non-empty id.
     */
    private void reportImpression() {
        if (ad == null
                || ad.adId.isEmpty()
                || (!adReady || impressionSent)) {
            return;
        }

        adLock.lock();
        try {
            impressionSent = true;
            EventTracker.trackImpressionEnd(ad);
        } finally {
            adLock.unlock();
        }
    }

    final void scheduleRefresh() {
        // Nothing to do before a config has arrived or while a refresh is pending
        if (!configured || refreshPending) {
            return;
        }

        refreshLock.lock();
        try {
            refreshPending = true;

            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The timer serves this one refresh; its thread ends with it.
                    timer.cancel();
                    refreshLock.lock();
                    try {
                        refreshPending = false;
                    } finally {
                        refreshLock.unlock();
                    }
                    // selectAd runs on the timer thread, so listeners must post any UI work
                    // themselves, as AaZoneView does.
                    selectAd();
                }
            };

            // ttlSeconds is widened to long before multiplying, so for example 30 becomes a 30000
            // ms delay without int overflow for large values.
            timer.schedule(task, ad.ttlSeconds * 1000L);
        } finally {
            refreshLock.unlock();
        }
    }

    private void notifyAdReady(Ad ad) {
        if (listener != null) listener.onAdSelected(ad);
    }

    private void notifyAdEmpty() {
        if (listener != null) listener.onAdEmpty();
    }

    /**
     * Prepares the ad, wraps it in an AdEvent and passes it to every registered AdListener while
     * holding the registry lock.
     */
    static void notifyAdClicked(Ad ad) {
        AdPreparer.prepare(ad);

        EventRegistry eventRegistry = EventRegistry.getInstance();
        eventRegistry.lock.lock();
        try {
            for (Object event : eventRegistry.events) {}
        } finally {
            eventRegistry.lock.unlock();
        }

        AdEvent event = AdEvent.create(ad);

        ListenerRegistry listenerRegistry = ListenerRegistry.getInstance();
        listenerRegistry.lock.lock();
        try {
            for (AdListener listener: listenerRegistry.listeners) listener.onAdEvent(event);
        } finally {
            listenerRegistry.lock.unlock();
        }
    }

    /**
     * Implementation of ConfigManager.ConfigListener
     */
    @Override
    public final void onConfigAvailable(CacheEntry entry) {
        AdZone zone = entry.getZone(zoneId);
        updateZone(zone);
        // Available configs also go to the listener so it can size the view; onConfigUpdated below
        // only stores the zone.
        if (listener != null) listener.onZoneUpdated(config);
    }

    @Override
    public final void onConfigUpdated(CacheEntry entry) {
        AdZone zone = entry.getZone(zoneId);
        updateZone(zone);
    }

    @Override
    public final void onConfigFailed() {
        // A failed load empties the zone but does not reselect if an ad is already set.
        updateZone(AdZone.empty());
    }
}
