package com.ixlenor.listok.utils.g;

import android.app.Activity;
import android.support.v4.h.t;
import android.widget.Button;

import com.github.a.a.f;
import com.ixlenor.listok.R;

/**
 * Same callbacks as ShowcaseHelper$3, but the wobble offset is read from the activity passed in
 * rather than from helper.activity.
 */
public final class ShowcaseHelper$5 implements f {

    final ShowcaseHelper helper;
    final Activity activity;
    final Button button;

    public ShowcaseHelper$5(ShowcaseHelper helper, Activity activity, Button button) {
        this.helper = helper;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void a() {
        helper.completed = false;
    }

    @Override
    public void b() {
        helper.completed = true;
    }

    @Override
    public void c() {
        final int wobbleSign = activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
        t
                .o(button)
                .c(wobbleSign)
                .a(new CycleInterpolator());
    }

}
