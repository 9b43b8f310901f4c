/*
 * Opens the user's mail app on a message to the support address and reports whether any app could
 * take it.
 */
package com.ixlenor.listok.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.github.stkent.amplify.feedback.IFeedbackCollector;

/**
 * The rating prompt's critical feedback: opens an e-mail to support that names the user's
 * address.
 */
public final class FeedbackEmail implements IFeedbackCollector {

    private final String userEmail;
    private final String supportEmail;

    public FeedbackEmail(String userEmail, String supportEmail) {
        this.userEmail = userEmail;
        this.supportEmail = supportEmail;
    }

    @Override
    public boolean collectFeedback(Activity activity) {
        // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        // Two blank lines come first so the user writes above their own address.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + userEmail);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
