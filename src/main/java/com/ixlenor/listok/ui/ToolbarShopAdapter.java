/*
 * Supplies the rows of a toolbar spinner that lists shops. The closed spinner and its dropdown
 * rows use two different layouts, and a string tag on each view tells them apart. A view recycled
 * from the other kind is inflated again rather than rebound. A shared badgeCount, set through
 * setBadgeCount, decides whether a badge is drawn. In the dropdown only the row whose key is
 * "shareShop" can carry a badge, while the closed view badges the end drawable taken from its
 * layout.
 */
package com.ixlenor.listok.ui;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.utils.badge.BadgeUtils;

import java.util.List;

public class ToolbarShopAdapter extends ArrayAdapter<Shop> {

    /**
     * Used to inflate the row layouts and to resolve drawables and display density.
     */
    public final Activity activity;
    /**
     * Starts at 0, which draws no badge. Writing the field directly skips notifyDataSetChanged, so
     * visible rows keep the old badge until they are next bound.
     */
    public int badgeCount;

    public ToolbarShopAdapter(Activity activity, List<Shop> items) {
        super(activity, 0, items);
        this.activity = activity;
        this.badgeCount = 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A spinner can pass in a view that getView built, so only a view tagged "DROPDOWN" is
        // reused here.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_toolbar_spinner_dropdown, parent, false);
            convertView.setTag("DROPDOWN");
        }

        Shop item = getItem(position);

        TextView topText = convertView.findViewById(R.id.shopName);
        topText.setText(item.getShopName());

        // Every path other than a badged shared-shop row clears the compound drawables, so a
        // recycled row that showed a badge before loses it.
        if (item.key.equals("shareShop")) {
            if (badgeCount > 0) {
                // The cast requires this resource to be a layer list.
                LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.ic_arrow_drop_down_white_layer24dp);
                // Converts 48 dp to pixels, and the int cast truncates: a density of 1.5 gives 72
                // px and a density of 1.33 gives 63.84, stored as 63.
                int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
                drawable.setBounds(0, 0, size, size);
                // Passes true here, whereas getView passes false for the closed view.
                BadgeUtils.updateBadge(activity, drawable, badgeCount, true);

                topText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                topText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } else {
            topText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_toolbar_spinner_actionbar, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }

        // A position at or past getCount would make getItem throw, so such a view is returned
        // without binding its text.
        if (getCount() <= position) {
            return convertView;
        }

        TextView topText = convertView.findViewById(R.id.shopName);
        topText.setText(getItem(position).getShopName());

        // Reuse the end drawable declared in the layout
        LayerDrawable drawable = (LayerDrawable) topText.getCompoundDrawables()[2];
        // When badgeCount is not positive, the layout's own drawable is shown without a badge.
        if (badgeCount > 0) {
            // Same 48 dp sizing as in the dropdown; a density of 2.0 gives 96 px.
            int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
            drawable.setBounds(0, 0, size, size);

            BadgeUtils.updateBadge(activity, drawable, badgeCount, false);
        } else {
            // A recycled view may still carry a badge; a count of zero hides it.
            BadgeUtils.updateBadge(activity, drawable, badgeCount, false);
        }

        // Sets the badged drawable back as the end drawable so the text view draws the updated
        // layers.
        topText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        return convertView;
    }

    /**
     * Rebinds every visible row so the new count shows at once. Only positive values draw a
     * badge.
     */
    public final void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
        notifyDataSetChanged();
    }
}
