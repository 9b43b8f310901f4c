package com.ixlenor.listok.utils.g;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.ixlenor.listok.R;

public final class ShowcaseHelper$6 implements View.OnClickListener {

    final ShowcaseHelper helper;
    final View view;
    final Activity activity;
    final View secondaryView;

    public ShowcaseHelper$6(ShowcaseHelper helper, View view, Activity activity, View secondaryView) {
        this.helper = helper;
        this.view = view;
        this.activity = activity;
        this.secondaryView = secondaryView;
    }

    @Override
    public void onClick(View v) {
        // Shows members first, then all products, then ends. Without secondaryView the tour ends
        // at step 1.
        switch (helper.step) {
            case 0:
                helper.showcaseView.setShowcase(new com.github.amlcurran.showcaseview.targets.ViewTarget(view), false);
                helper.showcaseView.setContentTitle(activity.getString(R.string.sc_title_members));
                helper.showcaseView.setContentText(activity.getString(R.string.sc_text_members));
                break;
            case 1:
                if (secondaryView != null) {
                    helper.showcaseView.setShowcase(new com.github.amlcurran.showcaseview.targets.ViewTarget(secondaryView), true);
                    helper.showcaseView.setContentTitle(activity.getString(R.string.sc_title_all_products));
                    helper.showcaseView.setContentText(activity.getString(R.string.sc_text_all_products));
                } else {
                    // Ending resets step to 0, hides via showcaseView.hide() and stores LA_SHOWCASE
                    // false. The return skips the increment.
                    helper.step = 0;
                    helper.showcaseView.hide();
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putBoolean("LA_SHOWCASE", false)
                            .apply();
                    helper.enabled = false;
                    return;
                }
                break;
            case 2:
                // Same ending as the missing-secondaryView branch.
                helper.step = 0;
                helper.showcaseView.hide();
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putBoolean("LA_SHOWCASE", false)
                        .apply();
                helper.enabled = false;
                return;
        }
        // A step above 2 matches no case and only increments.
        helper.step++;
    }
}
