package com.veldarix.android.sdk.errors;

import com.veldarix.android.sdk.core.source.Source;

import java.util.Set;

/**
 * EventSink
 *
 * Receiver of tracked AppEvents and AppErrors
 */
public interface EventSink {

    /**
     * On Events
     *
     * Called from EventTracker when it has logged new AppEvents to be
     * flushed.
     *
     * @param events Set of AppEvents
     */
    void onEvents(Set<Event> events);

    /**
     * On Errors
     *
     * Called from EventTracker when it has logged new AppErrors to be
     * flushed.
     *
     * @param errors Set of AppErrors
     */
    void onErrors(Set<AppError> errors);

    /**
     * On Source Error
     *
     * Called from EventTracker when the SourceRegistry reports a
     * non-null Source.
     *
     * @param source Reported source
     */
    void onError(Source source);
}
