/*
 * Feeds Category objects to a Spinner through two row layouts. The closed spinner shows only the
 * category name, while each drop-down row shows the name beside a strip filled with the category's
 * color. Each view method tags the views it inflates, so a recycled view is reused only by the
 * method that made it.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlenor.listok.R;

import java.util.List;

public final class CategorySpinnerAdapter extends ArrayAdapter<com.ixlenor.listok.model.Category> {


    LayoutInflater inflater;

    public CategorySpinnerAdapter(Context context, List<com.ixlenor.listok.model.Category> categoryList) {
        super(context, R.layout.item_spinner_textview, categoryList);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its tag is "DROPDOWN". A null view, or one built by
        // getView and tagged "NON_DROPDOWN", is replaced by a freshly inflated drop-down row.
        if (null == convertView || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = inflater.inflate(R.layout.item_spinner_cat_dropdown, parent, false);
            convertView.setTag("DROPDOWN");
        }

        TextView familyLabel = (TextView) convertView.findViewById(R.id.catName);
        ImageView colorImage = (ImageView) convertView.findViewById(R.id.colorLine);

        familyLabel.setText(getItem(position).getCatName());
        colorImage.setBackgroundColor(getItem(position).getCatColor());

        return convertView;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Same check as the drop-down rows but with "NON_DROPDOWN", so a drop-down row is never
        // reused as the closed spinner's view.
        if (null == convertView || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            convertView = inflater.inflate(R.layout.item_spinner_textview, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }

        TextView textView = (TextView) convertView.findViewById(R.id.name);
        textView.setText(getItem(position).getCatName());

        return convertView;
    }


}
