package com.ixlenor.listok.utils.g;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.widget.Button;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.ixlenor.listok.R;

/**
 * Same callbacks as ShowcaseHelper$3, but the wobble offset is read from the activity passed in
 * rather than from helper.activity.
 */
public final class ShowcaseHelper$5 extends SimpleShowcaseEventListener {

    final ShowcaseHelper helper;
    final Activity activity;
    final Button button;

    public ShowcaseHelper$5(ShowcaseHelper helper, Activity activity, Button button) {
        this.helper = helper;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        helper.completed = false;
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        helper.completed = true;
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        final int wobbleSign = activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
        ViewCompat
                .animate(button)
                .translationX(wobbleSign)
                .setInterpolator(new CycleInterpolator());
    }

}
