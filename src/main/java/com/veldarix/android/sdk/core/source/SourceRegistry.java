/*
 * Passes a source whose session failed to every registered listener; register and report share the
 * class lock, so a report never runs while the list is being changed.
 */
package com.veldarix.android.sdk.core.source;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners about a source whose session could not be opened.
 */
public final class SourceRegistry {
    private static final List<Listener> listeners = new ArrayList<>();

    public static synchronized void register(Listener listener) {
        // Duplicates are kept, so a listener registered twice is called twice for each report.
        listeners.add(listener);
    }

    /**
     * Listeners are called one by one in registration order, all while the class lock is held.
     */
    public static synchronized void report(Source source) {
        for (Listener listener : listeners) {
            listener.onSource(source);
        }
    }

    public interface Listener {
        void onSource(Source source);
    }
}
