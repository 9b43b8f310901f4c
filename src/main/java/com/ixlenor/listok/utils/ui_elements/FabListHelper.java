/*
 * Scroll listener that works out the scroll direction from the first visible row's index and that
 * row's top offset, then shows or hides the fab and the bottom bar. attachTo must run, directly or
 * through the three-argument constructor, before any events arrive. fab and bottomLayout are
 * public fields set by the caller, and either may be null.
 */
package com.ixlenor.listok.utils.ui_elements;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixlenor.listok.utils.ui_elements.my_bottom_layout.MyBottomLayout;
import com.ixlenor.listok.utils.ui_elements.my_fab.CustomFloatingActionButton;

/**
 * Slides the FAB, and the bottom bar where one is allowed, out of view while a list scrolls down
 * and back while it scrolls up.
 */
public final class FabListHelper implements AbsListView.OnScrollListener {

    public CustomFloatingActionButton fab;
    public MyBottomLayout bottomLayout;
    /** The bottom bar follows the list only while this is set. */
    public boolean layoutAllowed;
    public boolean checkSumAllowed;
    private final boolean animate;
    /**
     * Both start at 0, so the first movement is judged against row 0 at top 0.
     */
    private int lastFirstItem;
    private int lastTop;

    public FabListHelper(Context context, boolean animate) {
        this.animate = animate;
    }

    public FabListHelper(Context context, ListView listView, boolean animate) {
        this(context, animate);
        attachTo(listView);
    }

    public void attachTo(ListView listView) {
        listView.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With no child views the top is taken as 0.
        int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
        // A repeat callback at the same position changes nothing, so the views are only toggled on
        // real movement.
        if (firstVisibleItem == lastFirstItem && top == lastTop) return;
        // Down means a later first row, or the same row moved further up; row 3 at top -20 after
        // row 3 at top -5 counts as down.
        boolean down = firstVisibleItem > lastFirstItem || (firstVisibleItem == lastFirstItem && top < lastTop);
        lastFirstItem = firstVisibleItem;
        lastTop = top;
        if (fab != null) fab.setBottomVisible(!down);
        // The bar follows the list when either layoutAllowed or checkSumAllowed is set, and stays
        // as it is when neither is.
        if (bottomLayout != null && (layoutAllowed || checkSumAllowed)) {
            if (down) bottomLayout.hide(animate);
            else bottomLayout.show(animate);
        }
    }
}
