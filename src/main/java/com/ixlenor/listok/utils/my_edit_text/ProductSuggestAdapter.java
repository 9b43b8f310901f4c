/*
 * Dropdown adapter for an auto-complete field. Its Filter scans items off the UI thread for
 * product rows whose lowercased name begins with the lowercased typed text. publishResults then
 * swaps that result into matches and refreshes the dropdown. getCount, getItem and getView read
 * only matches, so the dropdown shows the last filtered set rather than items.
 * convertResultToString decides the text placed in the field when a suggestion is picked.
 */
package com.ixlenor.listok.utils.my_edit_text;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;

import java.util.ArrayList;

/**
 * Suggests catalogue products whose name starts with the typed text, ignoring case.
 */
public final class ProductSuggestAdapter extends BaseAdapter implements Filterable {

    /** The rows to suggest from; callers may replace it with a fresh copy. */
    public ArrayList<ListRow> items;
    private final Context context;
    /**
     * Starts empty, so no suggestions show until the first filter pass publishes.
     */
    private ArrayList<ParcelableProductRow> matches = new ArrayList<>();

    public ProductSuggestAdapter(Context context, ArrayList<ListRow> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Object getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change between filter passes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A dropdown row is inflated only when none is offered for reuse, and the one-line
        // platform layout has a text view as its root, which the cast below relies on.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(matches.get(position).product.getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<ParcelableProductRow> found = new ArrayList<>();
                // A null constraint gives an empty prefix, so every product row matches;
                // lowercasing uses the default locale on both sides.
                String prefix = constraint == null ? "" : constraint.toString().toLowerCase();
                // Loops over a copy of items taken at the start, so replacing the field during the
                // pass does not change which rows are scanned.
                for (ListRow row : new ArrayList<>(items)) {
                    // Rows that are not product rows are skipped; typed "Mi" matches "milk" and
                    // "Mint" but not "Rice".
                    if (row instanceof ParcelableProductRow
                            && ((ParcelableProductRow) row).product.getName().toLowerCase().startsWith(prefix)) {
                        found.add((ParcelableProductRow) row);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, and the list is replaced rather than edited, so getView
                // never sees a list half-built.
                matches = (ArrayList<ParcelableProductRow>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion fills the field with the product name instead of the row's
                // toString.
                return ((ParcelableProductRow) resultValue).product.getName();
            }
        };
    }
}
