package com.veldarix.android.sdk.errors;

import java.util.Date;
import java.util.Map;

/**
 * AppError
 *
 * Contains information about an error that got logged
 * by calling EventTracker.logError(...)
 */
public final class AppError {
    public final String source;
    public final String message;
    public final Map<String, String> params;
    public final long timestamp;

    /**
     * Create new AppError
     *
     * @param source Source of error
     * @param message Error message
     * @param params Key/Value params for error
     */
    AppError(String source, String message, Map<String, String> params) {
        this.source = source;
        this.message = message;
        // The params map is stored as passed, not copied.
        this.params = params;
        // Epoch milliseconds taken at construction, which runs on the background thread rather
        // than at the logError call.
        this.timestamp = new Date().getTime();
    }
}
