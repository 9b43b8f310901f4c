/*
 * Adapter that draws each UserList as a row with its name and goods number, reusing row views the
 * ListView passes back.
 */
package com.ixlenor.listok.ui.activity_active_list.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;

import java.util.List;

public final class ShoppingListAdapter extends ArrayAdapter<UserList> {

    LayoutInflater inflater;

    public ShoppingListAdapter(Context context, List<UserList> objects) {
        // Resource id 0 is passed because getView inflates item_lists_simple itself.
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A recycled view is reused as it is; only its two texts are rewritten below.
        if (view == null) {
            view = inflater.inflate(R.layout.item_lists_simple, parent, false);
        }

        TextView nameText = (TextView) view.findViewById(R.id.listName);
        TextView itemsText = (TextView) view.findViewById(R.id.listItems);

        UserList shoppingList = getItem(position);

        nameText.setText(shoppingList.getListName());
        itemsText.setText(shoppingList.getGoodsNumber());

        return view;
    }
}
