package com.github.stkent.amplify.feedback;

import android.app.Activity;

/** Stand-in (amplify is not served): takes the user to where feedback is given. */
public interface IFeedbackCollector {
    boolean collectFeedback(Activity activity);
}
