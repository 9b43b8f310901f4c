/*
 * What FastScroller needs from its host: the list to scroll, its rows, the mode (0 means
 * alphabetical), category lookups and the index container.
 */
package com.ixlenor.listok.utils.h;

import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlenor.listok.ui.activity_active_list.ActiveListSync;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;

import java.util.ArrayList;

public interface ListContainer {

    ListView getListView();

    ArrayList<ListRow> getItems();

    int getMode();

    ActiveListSync getCategoryStore();

    LinearLayout getIndexContainer();
}
