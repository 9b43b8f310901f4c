/*
 * ViewPager that can ignore touches entirely. While swipeable is false it neither intercepts nor
 * handles them, so child views get every touch and the pages cannot be swiped.
 */
package com.ixlenor.listok.utils.ui_elements.my_pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off, e.g. while the list's left panel is dragged.
 */
public class MyViewPager extends ViewPager {
    /**
     * Starts on, so the pager pages normally until setSwipeable(false) is called.
     */
    private boolean swipeable = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // super is not called at all while off, so the pager tracks no touches during that time.
        return swipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }
}
