package com.veldarix.android.sdk.intercept;

import java.util.Set;

/**
 * KeywordEventListener
 *
 * Listener for new KeywordInterceptEvents to be flushed.
 */
public interface KeywordEventListener {

    /**
     * On Events
     *
     * Called when the {@link KeywordInterceptor} has new KeywordInterceptEvents
     * to be flushed.
     *
     * @param events Set of KeywordInterceptEvents
     */
    void onEvents(Set<KeywordInterceptEvent> events);
}
