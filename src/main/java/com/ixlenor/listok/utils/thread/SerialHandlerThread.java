/*
 * A HandlerThread whose Handler is bound to its Looper in start, so posted runnables run one at a
 * time, in order, on this thread; post requires start first.
 */
package com.ixlenor.listok.utils.thread;

import android.os.Handler;
import android.os.HandlerThread;

public final class SerialHandlerThread extends HandlerThread {
    @Override
    public final synchronized void start() {
        super.start();
        this.handler = new Handler(this.getLooper());
    }

    private Handler handler;

    public SerialHandlerThread(final String name) {
        super(name);
    }

    public final void post(final Runnable r) {
        handler.post(r);
    }
}
