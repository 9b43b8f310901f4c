/*
 * Collects ad events (impression, impression end, interaction, popup begin, popup end) into a
 * pending set, tells each registered listener about each event, and gives the set to the batch
 * handler on flush. Each static entry point queues its work on BackgroundExecutor, so recording
 * happens off the caller's thread. Events are recorded only after ConfigManager has delivered a
 * CacheEntry; earlier events are dropped. initialize must run first, because every other static
 * method does nothing while no instance exists.
 */
package com.veldarix.android.sdk.model;

import com.veldarix.android.sdk.cache.CacheEntry;
import com.veldarix.android.sdk.cache.ConfigManager;
import com.veldarix.android.sdk.core.concurrency.BackgroundExecutor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Accumulates {@link AdEvent}'s, passes each one to the registered listeners and flushes them
 * to the {@link EventBatchHandler}.
 */
public class EventTracker implements ConfigManager.ConfigListener {
    private static final String TAG = "com.veldarix.android.sdk.a.a.c";

    private static EventTracker instance;
    /**
     * Later calls are ignored, so the first sink stays for the life of the process.
     */
    public static void initialize(EventBatchHandler eventBatchHandler) {
        if (instance == null) {
            instance = new EventTracker(eventBatchHandler);
        }
    }

    /**
     * Listeners added before initialize are dropped, not kept for later.
     */
    public static synchronized void addListener(Listener listener) {
        if (instance == null) return;
        instance.registerListener(listener);
    }

    /**
     * Written under eventsLock by the config callbacks and read by the record methods and
     * flushPending.
     */
    private CacheEntry currentState;
    private final EventBatchHandler sink;
    /**
     * AdEvent defines no equals or hashCode, so the set compares by identity and keeps every
     * event, even ones with identical fields.
     */
    private final Set<AdEvent> pendingEvents;
    private final Set<Listener> listeners;
    /**
     * The record methods take eventsLock first and then listenersLock; new code should take them
     * in the same order to avoid a deadlock.
     */
    private final Lock listenersLock = new ReentrantLock();
    private final Lock eventsLock = new ReentrantLock();

    private EventTracker(EventBatchHandler sink) {
        this.sink = sink;

        pendingEvents = new HashSet<>();
        listeners = new HashSet<>();

        // Registering here is what fills in currentState; until a config arrives, every record
        // call returns early.
        ConfigManager.addListener(this);
    }

    @Override
    public final void onConfigAvailable(CacheEntry entry) {
        eventsLock.lock();
        try {
            currentState = entry;
        } finally {
            eventsLock.unlock();
        }
    }

    @Override
    public final void onConfigUpdated(CacheEntry entry) {
        eventsLock.lock();
        try {
            currentState = entry;
        } finally {
            eventsLock.unlock();
        }
    }

    @Override
    public final void onConfigFailed() {
    }

    private void registerListener(Listener listener) {
        listenersLock.lock();
        try {
            listeners.add(listener);
        } finally {
            listenersLock.unlock();
        }
    }

    public static synchronized void trackImpression(final Ad ad) {
        if (instance == null) return;
        // The ad is captured for the task; recording runs later on the executor thread.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                instance.recordImpression(ad);
            }
        });
    }

    private void recordImpression(Ad ad) {
        // Checked before locking, so events that arrive before any config are dropped rather than
        // queued.
        if (currentState == null) return;
        eventsLock.lock();
        try {
            // The user id comes from currentState.name, and the other context fields come from
            // currentState.source.
            AdEvent event = new AdEvent(
                    currentState.source.appId, currentState.source.sessionId, currentState.name,
                    ad.adId, ad.text, ad.imageUrl, "impression", currentState.source.placement);
            pendingEvents.add(event);

            listenersLock.lock();
            try {
                for (Listener listener : listeners) {
                    // Listeners run on the executor thread while both locks are held, so a slow
                    // listener delays every other record and flush.
                    listener.onEvent(event);
                }
            } finally {
                listenersLock.unlock();
            }
        } finally {
            eventsLock.unlock();
        }
    }

    /**
     * Queues recordImpressionEnd, with the same instance check as trackImpression.
     */
    public static synchronized void trackImpressionEnd(final Ad ad) {
        if (instance == null) return;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                instance.recordImpressionEnd(ad);
            }
        });
    }

    /**
     * Same steps as recordImpression, with the type "impression_end".
     */
    private void recordImpressionEnd(Ad ad) {
        if (currentState == null) return;
        eventsLock.lock();
        try {
            AdEvent event = new AdEvent(
                    currentState.source.appId, currentState.source.sessionId, currentState.name,
                    ad.adId, ad.text, ad.imageUrl, "impression_end", currentState.source.placement);
            pendingEvents.add(event);

            listenersLock.lock();
            try {
                for (Listener listener : listeners) {
                    listener.onEvent(event);
                }
            } finally {
                listenersLock.unlock();
            }
        } finally {
            eventsLock.unlock();
        }
    }

    /**
     * Queues recordInteraction, with the same instance check as trackImpression.
     */
    public static synchronized void trackInteraction(final Ad ad) {
        if (instance == null) return;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                instance.recordInteraction(ad);
            }
        });
    }

    /**
     * Same steps as recordImpression, with the type "interaction".
     */
    private void recordInteraction(Ad ad) {
        if (currentState == null) return;
        eventsLock.lock();
        try {
            AdEvent event = new AdEvent(
                    currentState.source.appId, currentState.source.sessionId, currentState.name,
                    ad.adId, ad.text, ad.imageUrl, "interaction", currentState.source.placement);
            pendingEvents.add(event);

            listenersLock.lock();
            try {
                for (Listener listener : listeners) {
                    listener.onEvent(event);
                }
            } finally {
                listenersLock.unlock();
            }
        } finally {
            eventsLock.unlock();
        }
    }

    /**
     * Queues recordPopupBegin, with the same instance check as trackImpression.
     */
    public static synchronized void trackPopupBegin(final Ad ad) {
        if (instance == null) return;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                instance.recordPopupBegin(ad);
            }
        });
    }

    /**
     * Same steps as recordImpression, with the type "popup_begin".
     */
    private void recordPopupBegin(Ad ad) {
        if (currentState == null) return;
        eventsLock.lock();
        try {
            AdEvent event = new AdEvent(
                    currentState.source.appId, currentState.source.sessionId, currentState.name,
                    ad.adId, ad.text, ad.imageUrl, "popup_begin", currentState.source.placement);
            pendingEvents.add(event);

            listenersLock.lock();
            try {
                for (Listener listener : listeners) {
                    listener.onEvent(event);
                }
            } finally {
                listenersLock.unlock();
            }
        } finally {
            eventsLock.unlock();
        }
    }

    /**
     * Queues recordPopupEnd, with the same instance check as trackImpression.
     */
    public static synchronized void trackPopupEnd(final Ad ad) {
        if (instance == null) return;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                instance.recordPopupEnd(ad);
            }
        });
    }

    /**
     * Same steps as recordImpression, with the type "popup_end".
     */
    private void recordPopupEnd(Ad ad) {
        if (currentState == null) return;
        eventsLock.lock();
        try {
            AdEvent event = new AdEvent(
                    currentState.source.appId, currentState.source.sessionId, currentState.name,
                    ad.adId, ad.text, ad.imageUrl, "popup_end", currentState.source.placement);
            pendingEvents.add(event);

            listenersLock.lock();
            try {
                for (Listener listener : listeners) {
                    listener.onEvent(event);
                }
            } finally {
                listenersLock.unlock();
            }
        } finally {
            eventsLock.unlock();
        }
    }

    /**
     * Flush all pending {@link AdEvent}'s to the sink and clear them so that it is ready to start
     * receiving new events.
     */
    public static synchronized void flush() {
        if (instance == null) return;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                instance.flushPending();
            }
        });
    }

    private void flushPending() {
        // Nothing is sent while there is no config or nothing is pending; the isEmpty check runs
        // before the lock is taken.
        if (currentState == null) return;
        if (pendingEvents.isEmpty()) return;

        // Copying before the clear means the sink gets its own set, which clearing pendingEvents
        // does not empty.
        Set<AdEvent> toSend = new HashSet<>();
        eventsLock.lock();
        try {
            toSend.addAll(pendingEvents);
            pendingEvents.clear();

            // The sink is called while eventsLock is held, so new events wait until onBatchReady
            // returns.
            sink.onBatchReady(toSend);
        } finally {
            eventsLock.unlock();
        }
    }

    /**
     * Called once for each recorded event, before the next flush gives the event to the sink.
     */
    public interface Listener {
        void onEvent(AdEvent adEvent);
    }
}
