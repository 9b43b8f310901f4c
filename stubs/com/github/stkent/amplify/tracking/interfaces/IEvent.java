package com.github.stkent.amplify.tracking.interfaces;

/** Stand-in (amplify is not served): something that happens around the rating prompt. */
public interface IEvent {
    String getTrackingKey();
}
