/*
 * Bottom bar that slides down out of sight and back up by animating its vertical translation, so
 * it stays laid out instead of being hidden. The public visible flag records the target state, and
 * a show or hide that repeats it starts nothing, except the non-animated hide.
 */
package com.ixlenor.listok.utils.ui_elements.my_bottom_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

public class MyBottomLayout extends LinearLayout {
    public boolean visible = true;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public MyBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void show(boolean animate) {
        setVisibility(View.VISIBLE);
        animateTo(true, animate, false);
    }

    public final void hide(boolean animate) {
        if (animate) {
            animateTo(false, animate, false);
        } else {
            // Without fast, an instant hide on a bar already flagged hidden would be skipped;
            // forcing it reapplies the zero-duration move anyway.
            animateTo(false, animate, true);
        }
    }

    // Slides the layout in (translationY 0) or out by its own height; "fast" forces the move even if the state is unchanged.
    private void animateTo(boolean visibility, boolean animate, boolean fast) {
        if (this.visible != visibility || fast) {
            this.visible = visibility;
            // Before the first layout getHeight is 0, so a hide at that point moves the bar by 0
            // pixels.
            int height = getHeight();
            int translationY = visibility ? 0 : height;
            ViewPropertyAnimator propertyAnimator = animate();
            propertyAnimator.setInterpolator(interpolator).setDuration(animate ? 200 : 0).translationY(translationY);

        }
    }

}
