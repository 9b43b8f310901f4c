/*
 * Process-wide singleton around one single-thread executor, so tasks given to execute run one at a
 * time, in the order they were submitted.
 */
package com.veldarix.android.sdk.core.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one background thread: tracking and flushing run on it in the order they were asked.
 */
public final class BackgroundExecutor {
    private static final BackgroundExecutor instance = new BackgroundExecutor();
    /**
     * If a task throws, the executor replaces its worker thread, so later tasks still run.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
