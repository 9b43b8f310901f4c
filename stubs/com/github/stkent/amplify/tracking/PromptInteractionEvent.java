package com.github.stkent.amplify.tracking;

import com.github.stkent.amplify.tracking.interfaces.IEvent;

/** Stand-in (amplify is not served): the user's answers in the prompt. */
public enum PromptInteractionEvent implements IEvent {
    USER_GAVE_POSITIVE_FEEDBACK, USER_DECLINED_POSITIVE_FEEDBACK,
    USER_GAVE_CRITICAL_FEEDBACK, USER_DECLINED_CRITICAL_FEEDBACK;

    @Override
    public String getTrackingKey() {
        return name();
    }
}
