package com.ixlenor.listok.utils.g;

import android.graphics.Point;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.ixlenor.listok.R;

public final class ShowcaseHelper$4 implements View.OnClickListener {

    final ShowcaseHelper helper;
    final View view;
    final int width;

    public ShowcaseHelper$4(ShowcaseHelper helper, View view, int width) {
        this.helper = helper;
        this.view = view;
        this.width = width;
    }

    @Override
    public void onClick(View v) {
        // Step 0 moves the showcase to the products row and advances to 1. Step 1 stores
        // MA_SHOWCASE false, turns the helper off and resets the step.
        switch (helper.step) {
            case 0:
                com.github.amlcurran.showcaseview.targets.Target pointProvider = new com.github.amlcurran.showcaseview.targets.Target() {
                    // return where you want to show ShowcaseView
                    @Override
                    public Point getPoint() {

                        int pick_cat_x = width / 2;
                        int location_view[] = new int[2];
                        view.getLocationOnScreen(location_view);
                        int pick_cat_y = location_view[1] + view.getHeight() / 2;
                        Log.d("mylog", pick_cat_x + " - " + pick_cat_y);
                        return new Point(pick_cat_x, pick_cat_y);
                    }
                };
                // The target point is recomputed on each call from the view's current screen
                // position.
                helper.showcaseView.setShowcase(pointProvider, true);
                helper.showcaseView.setContentTitle(helper.activity.getString(R.string.sc_title_products));
                helper.showcaseView.setContentText(helper.activity.getString(R.string.sc_text_products));
                break;
            case 1:
                PreferenceManager.getDefaultSharedPreferences(helper.activity)
                        .edit()
                        .putBoolean("MA_SHOWCASE", false)
                        .apply();
                helper.enabled = false;
                helper.showcaseView.hide();
                helper.step = 0;
                // Returns before the increment so step stays 0 for the next round.
                return;
            // Any other step value only increments.
            default:
                break;
        }
        helper.step++;
    }
}
