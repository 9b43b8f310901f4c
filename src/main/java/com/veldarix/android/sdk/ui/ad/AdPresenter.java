/*
 * Process-wide singleton that passes picked-up AdSlots to whichever AdViewController is currently
 * set in listener.
 */
package com.veldarix.android.sdk.ui.ad;

import com.veldarix.android.sdk.core.fetch.AdSlot;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands picked-up ad content to the app's controller; listener is written under lock.
 */
public final class AdPresenter {
    private static final AdPresenter instance = new AdPresenter();
    public AdViewController listener;
    public final Lock lock = new ReentrantLock();

    public static AdPresenter getInstance() {
        return instance;
    }

    public void present(AdSlot slot) {
        lock.lock();
        try {
            // With no controller set, the slot is dropped rather than queued.
            if (listener != null) {
                // The controller runs while the lock is held, so replacing the listener waits
                // until it returns, and the controller must not wait on another thread that takes
                // this lock.
                listener.onPayload(slot);
            }
        } finally {
            lock.unlock();
        }
    }
}
