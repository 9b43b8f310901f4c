package com.ixlenor.listok.utils.g;

import android.support.v4.h.t;
import android.widget.Button;

import com.github.a.a.f;
import com.ixlenor.listok.R;

/**
 * completed is false after a() and true after b(). c() passes the button, the touch_button_wobble
 * offset and a CycleInterpolator to t.
 */
public final class ShowcaseHelper$3 implements f {

    final ShowcaseHelper helper;
    final Button button;

    public ShowcaseHelper$3(ShowcaseHelper helper, Button button) {
        this.helper = helper;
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
        final int wobbleSign = helper.activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
        t
                .o(button)
                .c(wobbleSign)
                .a(new CycleInterpolator());
    }
}
