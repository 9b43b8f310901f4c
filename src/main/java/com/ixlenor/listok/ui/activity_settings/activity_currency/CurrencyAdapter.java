/*
 * Fills one item_units_adapter row per currency from the Firebase query. Each row shows the name
 * and a more button that opens a popup menu. Choosing remove deletes that currency by sending
 * updateChildren to the database root with null at userCurrency/<userId>/<key>. The row's key
 * comes from getRef on the parent FirebaseListAdapter.
 */
package com.ixlenor.listok.ui.activity_settings.activity_currency;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Currency;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;

import java.util.HashMap;

public final class CurrencyAdapter extends FirebaseListAdapter {

    /**
     * Encoded email used to build the delete path; it must match the node the activity's query
     * reads, or a delete would target a different user's node.
     */
    final String userId;

    public CurrencyAdapter(Activity activity, Class modelClass, Query ref, String userId) {
        super(activity, modelClass, R.layout.item_units_adapter, ref);
        this.userId = userId;
    }

    @Override
    public final void bindView(View v, Object model, int position) {

        Currency currency = (Currency) model;

        TextView unitNameTextView = (TextView) v.findViewById(R.id.unitName);
        ImageView moreBtn = (ImageView) v.findViewById(R.id.more_btn);

        unitNameTextView.setText(currency.getName());

        moreBtn.setOnClickListener(view -> {
            // The key is looked up when the button is clicked, using the position captured at bind
            // time, so it names the entry the row showed when it was bound.
            String key = getRef(position).getKey();
            PopupMenu menu = new PopupMenu(activity, view);
            menu.inflate(R.menu.popup_currency_item);
            menu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_remove:

                        // Writing null at the path removes the entry
                        FirebaseDatabase.getInstance(App.database)
                                .getReference()
                                .updateChildren(
                                        new HashMap<String, Object>() {{
                                            // Builds the map through an anonymous HashMap subclass
                                            // with an initializer block; for userId "u1" and key
                                            // "-K1" the single entry is "userCurrency/u1/-K1" →
                                            // null.
                                            put(
                                                    "userCurrency" +
                                                            "/" +
                                                            userId +
                                                            "/" +
                                                            key,
                                                    null
                                            );
                                        }}
                                );
                        menu.dismiss();

                        return true;
                    default:
                        // Menu items other than remove are not handled here.
                        return false;
                }
            });
            menu.show();
        });
    }
}
