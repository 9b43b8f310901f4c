package com.ixlenor.listok.utils.g;

import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.widget.Button;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.ixlenor.listok.R;

/**
 * completed is false after the hide and true after the show. A blocked touch passes the button, the
 * touch_button_wobble offset and a CycleInterpolator to ViewCompat.
 */
public final class ShowcaseHelper$3 extends SimpleShowcaseEventListener {

    final ShowcaseHelper helper;
    final Button button;

    public ShowcaseHelper$3(ShowcaseHelper helper, Button button) {
        this.helper = helper;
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
        final int wobbleSign = helper.activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
        ViewCompat
                .animate(button)
                .translationX(wobbleSign)
                .setInterpolator(new CycleInterpolator());
    }
}
