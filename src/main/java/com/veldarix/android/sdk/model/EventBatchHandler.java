/*
 * Receives a batch of pending events each time EventTracker flushes a non-empty set; each call
 * gets a new set.
 */
package com.veldarix.android.sdk.model;

import java.util.Set;

public interface EventBatchHandler {
    void onBatchReady(Set<AdEvent> events);
}
