package com.github.stkent.amplify.tracking;

import com.github.stkent.amplify.tracking.interfaces.IEvent;

/** Stand-in (amplify is not served): the prompt appearing and going away. */
public enum PromptViewEvent implements IEvent {
    PROMPT_SHOWN, PROMPT_DISMISSED;

    @Override
    public String getTrackingKey() {
        return name();
    }
}
