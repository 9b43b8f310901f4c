/*
 * Drag controller for a DragSortListView that picks rows up by the drag_handle view and also
 * registers itself as the list's float view manager.
 */
package com.ixlenor.listok.utils.ui_elements;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.ixlenor.listok.R;

/**
 * The lists page's drag controller: a row is picked up by its drag handle and dropped in place;
 * the list only lets rows move while the scroll helper is in sort mode.
 */
public final class ListTouchListener extends DragSortController {

    final ListScrollHelper helper;

    public ListTouchListener(ListScrollHelper helper, DragSortListView listView) {
        super(listView, R.id.drag_handle, DragSortController.ON_DOWN, DragSortController.FLING_REMOVE);
        // Removal is off, so rows can only be moved and never flung out of the list.
        setRemoveEnabled(false);
        this.helper = helper;
        // This makes the controller supply the floating row that follows the finger during a drag.
        listView.setFloatViewManager(this);
    }
}
