/*
 * Supplies spinner rows showing only each shop's name, with the closed view inflated from
 * item_shops_spinner and the dropdown rows from the toolbar dropdown layout. The string tags
 * "DROPDOWN" and "NON_DROPDOWN" record which layout a view came from, so a recycled view of the
 * other kind is inflated anew instead of being rebound.
 */
package com.ixlenor.listok.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;

import java.util.List;

public final class ShopSpinnerAdapter extends ArrayAdapter<Shop> {

    private final Activity activity;

    public ShopSpinnerAdapter(Activity activity, List<Shop> items) {
        super(activity, 0, items);
        this.activity = activity;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The spinner may pass in a view that getView built, and that layout differs, so only a
        // view tagged "DROPDOWN" is reused.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_toolbar_spinner_dropdown, parent, false);
            convertView.setTag("DROPDOWN");
        }

        Shop item = getItem(position);

        TextView topText = convertView.findViewById(R.id.shopName);
        topText.setText(item.getShopName());

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            // The closed spinner uses its own layout, but both layouts are read through the same
            // shopName id.
            convertView = activity.getLayoutInflater().inflate(R.layout.item_shops_spinner, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }

        TextView topText = convertView.findViewById(R.id.shopName);
        topText.setText(getItem(position).getShopName());

        return convertView;
    }
}
