/*
 * Process-wide singleton holding a list of pending click events, typed only as Object, with a
 * public lock for callers to take around any access.
 */
package com.veldarix.android.sdk.ui.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Click events waiting to be handled; events is read under lock.
 */
public final class EventRegistry {
    private static final EventRegistry instance = new EventRegistry();
    public final Lock lock = new ReentrantLock();
    /**
     * The list itself is not synchronized, so the lock is its only guard.
     */
    public final List<Object> events = new ArrayList<>();

    public static EventRegistry getInstance() {
        return instance;
    }
}
