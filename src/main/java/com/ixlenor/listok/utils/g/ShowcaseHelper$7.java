package com.ixlenor.listok.utils.g;

import android.support.v4.h.t;
import android.support.v7.preference.PreferenceManager;
import android.widget.Button;

import com.github.a.a.f;
import com.ixlenor.listok.R;

public final class ShowcaseHelper$7 implements f {

    final ShowcaseHelper helper;
    final Button button;

    public ShowcaseHelper$7(ShowcaseHelper helper, Button button) {
        this.helper = helper;
        this.button = button;
    }

    /**
     * Besides clearing completed, a() stores SHL_SHOWCASE false and turns the helper off, so
     * shouldShow returns false from then on.
     */
    @Override
    public void a() {
        helper.completed = false;
        PreferenceManager.getDefaultSharedPreferences(helper.activity)
                .edit()
                .putBoolean("SHL_SHOWCASE", false)
                .apply();
        helper.enabled = false;
    }

    @Override
    public void b() {
        helper.completed = true;
    }

    @Override
    public void c() {
        final int wobbleSign = helper.activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
        t
                .o(button)
                .c(wobbleSign)
                .a(new CycleInterpolator());
    }
}
