package com.github.stkent.amplify.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** Stand-in (amplify is not served): opens the app's page in the Play Store for a rating. */
public final class GooglePlayStoreFeedbackCollector implements IFeedbackCollector {

    @Override
    public boolean collectFeedback(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
