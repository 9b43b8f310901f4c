/*
 * Scroll listener for a drag-sort list that judges direction only from the first visible row
 * index, not from pixel offsets. setActiveSort needs listView assigned first, because it switches
 * dragging on or off. fab is static, so every instance shares one.
 */
package com.ixlenor.listok.utils.ui_elements;

import android.app.Activity;
import android.widget.AbsListView;

import com.mobeta.android.dslv.DragSortListView;
import com.ixlenor.listok.utils.ui_elements.my_fab.CustomFloatingActionButton;

/**
 * Scroll helper of the lists page: the FAB slides away while the lists scroll down and returns
 * when they scroll up. In sort mode (active sort other than 0) the rows can be dragged and the FAB
 * stays away.
 */
public final class ListScrollHelper implements AbsListView.OnScrollListener {

    public static CustomFloatingActionButton fab;
    public ListTouchListener touchListener;
    public DragSortListView listView;
    private int activeSort;
    private int lastFirstItem;

    public ListScrollHelper(Activity activity) {
    }

    /**
     * Level 0 is normal mode, with dragging off and the fab shown; any other level enables
     * dragging and hides the fab.
     */
    public void setActiveSort(int level) {
        activeSort = level;
        listView.setDragEnabled(level != 0);
        if (fab != null) fab.setBottomVisible(level == 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a change of first row counts, so scrolling inside one row leaves the fab alone, and
        // an earlier first row shows it.
        if (firstVisibleItem != lastFirstItem && fab != null && activeSort == 0) {
            fab.setBottomVisible(firstVisibleItem < lastFirstItem);
        }
        // Updated even in sort mode, so leaving sort mode does not compare against an old index.
        lastFirstItem = firstVisibleItem;
    }
}
