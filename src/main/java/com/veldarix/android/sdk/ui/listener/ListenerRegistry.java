/*
 * Process-wide singleton set of AdListeners; addListener takes the public lock, and other code
 * reading listeners takes the same lock.
 */
package com.veldarix.android.sdk.ui.listener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's subscribed AdListeners; listeners is read and written under lock.
 */
public final class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();
    public final Lock lock = new ReentrantLock();
    /**
     * A HashSet, so adding the same listener twice keeps a single entry, and iteration order is
     * not defined.
     */
    public final Set<AdListener> listeners = new HashSet<>();

    public static ListenerRegistry getInstance() {
        return instance;
    }

    public void addListener(AdListener listener) {
        lock.lock();
        // The finally block releases the lock even if add throws, for example from a listener
        // whose hashCode fails.
        try {
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }
}
