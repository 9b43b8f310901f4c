package com.github.stkent.amplify.tracking.interfaces;

/** Stand-in (amplify is not served): told each prompt event. */
public interface IEventListener {
    void notifyEventTriggered(IEvent event);
}
