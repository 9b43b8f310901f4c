package com.ixlenor.listok.utils.g;

import android.graphics.Point;
import android.util.Log;
import android.view.View;

public final class ShowcaseHelper$2 implements com.github.amlcurran.showcaseview.targets.Target {

    final ShowcaseHelper helper;
    final View view;
    final int width;

    public ShowcaseHelper$2(ShowcaseHelper helper, View view, int width) {
        this.helper = helper;
        this.view = view;
        this.width = width;
    }

    // return where you want to show ShowcaseView
    @Override
    public Point getPoint() {

        // x is always half of the width passed in. y is the view's vertical centre on screen: top
        // 400 and height 120 give 460.
        int pick_cat_x = width / 2;
        int location_view[] = new int[2];
        view.getLocationOnScreen(location_view);
        int pick_cat_y = location_view[1] + view.getHeight() / 2;
        Log.d("mylog", pick_cat_x + " - " + pick_cat_y);
        return new Point(pick_cat_x, pick_cat_y);
    }
}
