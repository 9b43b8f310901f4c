/*
 * A row with no key that holds only a name; its view type is ActiveListAdapter's TYPE_HEAD minus
 * one.
 */
package com.ixlenor.listok.ui.activity_active_list.items2;

import com.ixlenor.listok.ui.activity_active_list.a.ActiveListAdapter;

public final class PlaceholderRow implements ListRow {
    public final String name;

    public PlaceholderRow(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return ActiveListAdapter.ViewType.TYPE_HEAD - 1;
    }

    @Override
    public String getKey() {
        return null;
    }
}
