package com.veldarix.android.sdk.intercept;

import com.veldarix.android.sdk.core.concurrency.BackgroundExecutor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * KeywordInterceptor
 *
 * This is responsible for tracking keyword interception events so they can
 * be flushed in a batch.
 */
public class KeywordInterceptor {
    private static final String TAG = "com.veldarix.android.sdk.a.h.b";
    private static KeywordInterceptor instance;

    /**
     * Init
     *
     * Initializes the singleton instance. Calls to this are ignored
     * if the instance has already been initialized.
     *
     * @param listener Implementation of KeywordEventListener
     */
    public static synchronized void init(KeywordEventListener listener) {
        // Only the first listener is kept; later init calls change nothing.
        if (instance == null) {
            instance = new KeywordInterceptor(listener);
        }
    }

    /**
     * Flush
     *
     * Flushes any pending KeywordInterceptEvents to the {@link KeywordEventListener}
     */
    public static synchronized void flush() {
        // Flushing before init does nothing.
        if (instance == null) { return; }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                instance.lock.lock();

                try {
                    if (!instance.pendingEvents.isEmpty()) {
                        // Snapshot, then clear, under the lock, so events added later wait for the
                        // next flush. The listener runs while the lock is held.
                        Set<KeywordInterceptEvent> events = new HashSet<>(instance.pendingEvents);
                        instance.pendingEvents.clear();

                        instance.listener.onEvents(events);
                    }
                } finally {
                    instance.lock.unlock();
                }
            }
        });
    }

    private final KeywordEventListener listener;
    private final Lock lock = new ReentrantLock();
    private final Set<KeywordInterceptEvent> pendingEvents;

    private KeywordInterceptor(KeywordEventListener listener) {
        this.listener = listener;
        pendingEvents = new HashSet<>();
    }
}
