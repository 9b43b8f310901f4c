package com.ixlenor.listok.utils.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Appends a suffix to the default factory's names, giving e.g. "pool-1-thread-1-io" for the suffix
 * "io".
 */
public final class NamedThreadFactory implements ThreadFactory {
    private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private String nameSuffix;

    public NamedThreadFactory(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    @Override
    public final Thread newThread(final Runnable r) {
        Thread t = defaultFactory.newThread(r);
        String newName = t.getName() + '-' + this.nameSuffix;
        t.setName(newName);
        return t;
    }
}
