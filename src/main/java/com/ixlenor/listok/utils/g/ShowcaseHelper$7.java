package com.ixlenor.listok.utils.g;

import android.support.v4.view.ViewCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.ixlenor.listok.R;

public final class ShowcaseHelper$7 extends SimpleShowcaseEventListener {

    final ShowcaseHelper helper;
    final Button button;

    public ShowcaseHelper$7(ShowcaseHelper helper, Button button) {
        this.helper = helper;
        this.button = button;
    }

    /**
     * Besides clearing completed, the hide stores SHL_SHOWCASE false and turns the helper off, so
     * shouldShow returns false from then on.
     */
    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        helper.completed = false;
        PreferenceManager.getDefaultSharedPreferences(helper.activity)
                .edit()
                .putBoolean("SHL_SHOWCASE", false)
                .apply();
        helper.enabled = false;
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        helper.completed = true;
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        final int wobbleSign = helper.activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
        ViewCompat
                .animate(button)
                .translationX(wobbleSign)
                .setInterpolator(new CycleInterpolator());
    }
}
