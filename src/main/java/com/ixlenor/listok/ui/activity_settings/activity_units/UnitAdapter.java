/*
 * Fills one item_units_adapter row per unit from the Firebase query. Each row shows the unit name
 * and a more button with a popup menu. Its remove action sends updateChildren to the database root
 * with null at userUnits/<userId>/<App.language>/<key>. The key comes from getRef on the parent
 * FirebaseListAdapter.
 */
package com.ixlenor.listok.ui.activity_settings.activity_units;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;

import java.util.HashMap;

public final class UnitAdapter extends FirebaseListAdapter {

    /**
     * Encoded email used in the delete path; it has to match the node the activity queries.
     */
    final String userId;

    public UnitAdapter(Activity activity, Class modelClass, Query ref, String userId) {
        super(activity, modelClass, R.layout.item_units_adapter, ref);
        this.userId = userId;
    }

    @Override
    public final void bindView(View v, Object model, int position) {

        Unit unit = (Unit) model;

        TextView unitNameTextView = (TextView) v.findViewById(R.id.unitName);
        ImageView moreBtn = (ImageView) v.findViewById(R.id.more_btn);

        unitNameTextView.setText(unit.getName());

        moreBtn.setOnClickListener(view -> {
            // Read on click from the position captured at bind time.
            String key = getRef(position).getKey();
            PopupMenu menu = new PopupMenu(activity, view);
            menu.inflate(R.menu.popup_unit_item);
            menu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_remove:

                        // Writing null at the path removes the entry
                        FirebaseDatabase.getInstance(App.database).getReference()
                                .updateChildren(
                                        new HashMap<String, Object>() {{
                                            // Path built from App.language at click time, e.g.
                                            // userId "u1", language "en" and key "-K1" give
                                            // "userUnits/u1/en/-K1" → null.
                                            put(
                                                    "userUnits" +
                                                            "/" + userId +
                                                            "/" + App.language +
                                                            "/" + key,
                                                    null
                                            );
                                        }}
                                );
                        menu.dismiss();

                        return true;
                    default:
                        // Other menu items are reported as not handled.
                        return false;
                }
            });
            menu.show();
        });
    }
}
