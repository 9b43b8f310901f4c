package com.veldarix.android.sdk.errors;

import android.util.Log;

import com.veldarix.android.sdk.core.concurrency.BackgroundExecutor;
import com.veldarix.android.sdk.core.source.Source;
import com.veldarix.android.sdk.core.source.SourceRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * EventTracker
 *
 * This is responsible for tracking events and errors that occur in
 * the SDK as well as those that occur in the host App that are reported
 * to the SDK.
 */
public class EventTracker {
    private static final String TAG = "com.veldarix.android.sdk.a.g.c";
    private static EventTracker instance;

    /**
     * Init
     *
     * Initialize the EventTracker--this must be called before any
     * other logging methods are called.
     *
     * @param sink EventSink listener that is notified when events are
     *             ready to be flushed
     */
    public static void init(EventSink sink) {
        // Only the first call creates the instance; sinks passed to later calls are ignored.
        if (instance == null) { instance = new EventTracker(sink); }
    }

    /**
     * Track Event
     *
     * Tracks a new event to be flushed. This automatically
     * gets scheduled to run on a background thread.
     *
     * @param name Event name
     * @param params Key/Value params tied to the event
     */
    public static synchronized void trackEvent(final String name, final Map<String, String> params) {
        // Events tracked before init are dropped, not queued.
        if (instance == null) { return; }

        // Run on background thread
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // The lock guards the set against a flush draining it at the same time.
                instance.eventLock.lock();

                try {
                    // Event does not override equals, so every call adds a separate entry, even
                    // with the same name and params.
                    instance.events.add(new Event("sdk", name, params));
                } finally {
                    instance.eventLock.unlock();
                }
            }
        });
    }

    /**
     * Track Event
     *
     * Tracks a new event with no params. This automatically
     * gets scheduled to run on a background thread.
     *
     * @param name Event name
     */
    public static synchronized void trackEvent(String name) {
        // An empty map is used, so sinks never get null params from this overload.
        trackEvent(name, new HashMap<String, String>());
    }

    /**
     * Log Error
     *
     * Log a new application error. This automatically gets run on
     * a background thread.
     *
     * @param source Source of error
     * @param message Error message
     * @param params Key/Values tied to the error
     */
    public static synchronized void logError(final String source, final String message, final Map<String, String> params) {
        if (instance == null) { return; }

        // Run on background thread
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // The warning is written when the task runs on the background thread, before the
                // error is stored.
                Log.w(TAG, "App Error: " + source + " - " + message);
                instance.errorLock.lock();

                try {
                    instance.errors.add(new AppError(source, message, params));
                } finally {
                    instance.errorLock.unlock();
                }
            }
        });
    }

    /**
     * Log Error
     *
     * Log a new application error with no params. This automatically gets
     * run on a background thread.
     *
     * @param source Source of error
     * @param message Error message
     */
    public static synchronized void logError(String source, String message) {
        logError(source, message, new HashMap<String, String>());
    }

    /**
     * Flush
     *
     * Flush all tracked events and errors to the {@link EventSink}
     */
    public static synchronized void flush() {
        if (instance == null) { return; }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                instance.eventLock.lock();

                try {
                    // An empty set is never passed to the sink; nothing is called when there is
                    // nothing to flush.
                    if (!instance.events.isEmpty()) {
                        // Copy before clearing, so the sink gets a snapshot that later tracking
                        // cannot change. The sink runs while the lock is held, so tracking waits
                        // until onEvents returns.
                        Set<Event> events = new HashSet<>(instance.events);
                        instance.events.clear();

                        instance.sink.onEvents(events);
                    }
                } finally {
                    instance.eventLock.unlock();
                }

                // Events and errors use separate locks, so the two flushes are not atomic
                // together. An error logged between them still goes out in this flush.
                instance.errorLock.lock();

                try {
                    if (!instance.errors.isEmpty()) {
                        Set<AppError> errors = new HashSet<>(instance.errors);
                        instance.errors.clear();

                        instance.sink.onErrors(errors);
                    }
                } finally {
                    instance.errorLock.unlock();
                }
            }
        });
    }

    private final Lock eventLock = new ReentrantLock();
    private final Set<Event> events;

    private final Lock errorLock = new ReentrantLock();
    private final Set<AppError> errors;

    private final EventSink sink;

    private EventTracker(final EventSink sink) {
        this.sink = sink;

        events = new HashSet<>();
        errors = new HashSet<>();

        // Registered once, when the instance is built. Null sources never reach the sink.
        SourceRegistry.register(new SourceRegistry.Listener() {
            @Override
            public final void onSource(Source source) {
                if (source != null) {
                    sink.onError(source);
                }
            }
        });
    }
}
