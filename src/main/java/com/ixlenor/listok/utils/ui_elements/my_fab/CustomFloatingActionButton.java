/*
 * Floating action button that moves between its laid-out spot and the horizontal screen centre,
 * slides down out of view by its own height plus its bottom margin, and turns grey when disabled.
 * The screen size comes from setActivity, which has to run before setToCenter, because the
 * centring offset uses the stored width, and that width stays 0 until then. Each move is guarded
 * by a boolean flag, so a call that repeats the current state starts no animation.
 */
package com.ixlenor.listok.utils.ui_elements.my_fab;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixlenor.listok.R;

public class CustomFloatingActionButton extends FloatingActionButton {
    public boolean bottomVisible = true;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private int tintColorRes;
    public boolean centered = false;
    private int screenWidth, screenHeight;

    public CustomFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] attributes = new int[]{
                R.attr.fab_tint_color
        };
        // The tint colour resource is read from the app theme style, not from this view's XML
        // attributes; getResourceId returns -1 when the theme does not define the attribute.
        TypedArray typedArray = context.obtainStyledAttributes(R.style.AppTheme, attributes);
        tintColorRes = typedArray.getResourceId(0, -1);
        typedArray.recycle();
    }

    /**
     * Returns 0 when the layout params carry no margins, so the hide offset is then the height
     * alone.
     */
    public int getMarginBottom() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int marginBottom = 0;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }

    public void setToCenter(boolean animate) {
        animateCentered(true, animate);
    }

    public void setToRight(boolean animate) {
        animateCentered(false, animate);
    }

    public final void setBottomVisible(boolean visibility) {
        if (this.bottomVisible != visibility) {
            this.bottomVisible = visibility;
            int height = getHeight();
            // Example: a 168 px button with a 48 px bottom margin moves down 216 px; showing it
            // again animates back to 0.
            int translationY = bottomVisible ? 0 : height + getMarginBottom();
            ViewPropertyAnimator propertyAnimator = animate();
            propertyAnimator.setInterpolator(interpolator).setDuration(200).translationY(translationY);
        }
    }

    public final void setCheckSumShown(boolean shown) {
        setBottomVisible(shown);
    }

    private void animateCentered(boolean centered, boolean animate) {
        if (this.centered != centered) {
            this.centered = centered;
            int width = getWidth();
            int left = getLeft();
            // Offset from the current left edge to the centred position: with screenWidth 1080,
            // width 168 and left 872 it is 540 - 84 - 872 = -416. Un-centring animates back to
            // translation 0, the laid-out spot.
            int translationX = screenWidth / 2 - width / 2 - left;
            if (!centered) {
                translationX = 0;
            }
            ViewPropertyAnimator propertyAnimator = animate();
            propertyAnimator.setInterpolator(interpolator).setDuration(animate ? 200 : 0).translationX(translationX);
        }
    }

    private void setCustomVisibility(boolean show) {
        if (show) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    public void setActivity(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Tint is reapplied on every call, so enabling the button again restores the theme tint
        // after the grey disabled tint.
        super.setEnabled(enabled);
        if (enabled) {
            setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), tintColorRes)));
        } else {
            setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.grey)));
        }
    }
}
