/*
 * Process-wide single holder for the app's AdManager, reached through getInstance; its public lock
 * is what callers take around writes to manager.
 */
package com.veldarix.android.sdk.ui.ad;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the app's ad manager; manager is written under lock.
 */
public final class AdManagerHolder {
    private static final AdManagerHolder instance = new AdManagerHolder();
    /**
     * Null until the app hands one over.
     */
    public AdManager manager;
    public final Lock lock = new ReentrantLock();

    public static AdManagerHolder getInstance() {
        return instance;
    }
}
