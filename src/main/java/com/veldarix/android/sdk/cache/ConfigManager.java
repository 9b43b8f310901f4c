/*
 * Keeps the SDK's session state in static fields. init must supply the client before start, which
 * registers a listener and loads an entry for a new random session id. Each successful load
 * becomes current and is announced to a copy of the listeners: the first as available, later ones
 * as updated. A failure reports the entry's source and is announced as failed. Either way a reload
 * is scheduled on the main thread after the entry's ttl, and that reload flushes the trackers and
 * interceptor first.
 */
package com.veldarix.android.sdk.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veldarix.android.sdk.core.source.Source;
import com.veldarix.android.sdk.core.source.SourceRegistry;
import com.veldarix.android.sdk.errors.EventTracker;
import com.veldarix.android.sdk.events.ConfigClient;
import com.veldarix.android.sdk.intercept.KeywordInterceptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the SDK's session: opens it through the ConfigClient, hands each loaded CacheEntry to its
 * listeners and, when the entry's ttl has run out, flushes the trackers and loads it again.
 */
public final class ConfigManager {
    private static ConfigClient client;
    private static CacheEntry current;
    /**
     * A set, so adding the same listener twice registers it only once.
     */
    private static final Set<ConfigListener> listeners = new HashSet<>();
    /**
     * Bound to the main looper, so the scheduled reloads run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized void init(ConfigClient configClient) {
        client = configClient;
    }

    /**
     * A listener added after the session was loaded gets the current entry at once.
     */
    public static synchronized void addListener(ConfigListener listener) {
        listeners.add(listener);
        if (current != null) {
            // This call runs while the class lock is held.
            listener.onConfigAvailable(current);
        }
    }

    public static synchronized void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens a new session for the app. The hosts were picked by the caller, so production is not
     * read again; params are not sent.
     */
    public static void start(Context context, String appId, boolean production, Map<String, String> params,
                             ConfigListener listener) {
        addListener(listener);
        // Each call opens a session with a fresh random id, so two calls start two reload cycles
        // that run on their own schedules.
        load(CacheEntry.create(new Source(appId, UUID.randomUUID().toString(), "android")));
    }

    private static void load(final CacheEntry entry) {
        // client must already be set by init.
        client.load(entry, new CacheCallback.LoadListener() {
            @Override
            public void onEntry(CacheEntry loaded) {
                boolean first;
                List<ConfigListener> targets;
                // Only the state change is locked; listeners are called on a copy outside the
                // lock, so they can add or remove listeners while being notified.
                synchronized (ConfigManager.class) {
                    first = current == null;
                    current = loaded;
                    targets = new ArrayList<>(listeners);
                }
                for (ConfigListener listener : targets) {
                    // first is decided once per load, so every listener gets the same kind of call
                    // for a given entry.
                    if (first) {
                        listener.onConfigAvailable(loaded);
                    } else {
                        listener.onConfigUpdated(loaded);
                    }
                }
                // Reschedules with the newly loaded entry, so its ttl sets the next wait.
                reloadLater(loaded);
            }

            @Override
            public void onLoadFailure() {
                List<ConfigListener> targets;
                synchronized (ConfigManager.class) {
                    targets = new ArrayList<>(listeners);
                }
                for (ConfigListener listener : targets) {
                    listener.onConfigFailed();
                }
                // The failed entry's own source is reported and that entry is retried after its
                // ttl, while current keeps its last value.
                SourceRegistry.report(entry.source);
                reloadLater(entry);
            }
        });
    }

    private static void reloadLater(final CacheEntry entry) {
        // Every load ends by scheduling another one, so once started the cycle repeats, and
        // nothing in this class cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Two different EventTracker classes and KeywordInterceptor are flushed before the
                // new load starts.
                EventTracker.flush();
                com.veldarix.android.sdk.model.EventTracker.flush();
                KeywordInterceptor.flush();
                load(entry);
            }
        }, entry.ttlMillis);
    }

    public interface ConfigListener {
        void onConfigAvailable(CacheEntry entry);
        void onConfigUpdated(CacheEntry entry);
        void onConfigFailed();
    }
}
