/*
 * Row contract for list adapters: a view type and a key.
 */
package com.ixlenor.listok.ui.activity_active_list.items2;

public interface ListRow {
    int getViewType();

    String getKey();
}
