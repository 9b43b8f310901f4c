/*
 * Mutable record of one keyword interception, held in KeywordInterceptor's pending set until a
 * flush hands it to a KeywordEventListener; every field stays null until a caller sets it.
 */
package com.veldarix.android.sdk.intercept;

import java.util.Date;

/**
 * KeywordInterceptEvent
 *
 * Contains information about a tracked keyword interception event.
 */
public final class KeywordInterceptEvent {
    public String sessionId;
    public String deviceId;
    public String adSpaceId;
    public String event;
    public String userInput;
    public String term;
    public String keywordId;
    public String campaignId;
    /**
     * Unlike Event and AppError, which stamp epoch milliseconds in their constructors, this
     * timestamp is set by the caller.
     */
    public Date timestamp;

    @Override
    public final String toString() {
        // Only event, userInput and term are printed; the ids and timestamp are left out.
        return "KeywordInterceptEvent{" +
                "event='" + event + '\'' +
                ", userInput='" + userInput + '\'' +
                ", term='" + term + '\'' +
                '}';
    }
}
