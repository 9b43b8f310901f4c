package com.github.stkent.amplify.tracking.interfaces;

import android.content.Context;

/** Stand-in (amplify is not served): a condition on the device that must hold to prompt. */
public interface IEnvironmentBasedRule {
    boolean shouldAllowFeedbackPrompt(Context context);
}
