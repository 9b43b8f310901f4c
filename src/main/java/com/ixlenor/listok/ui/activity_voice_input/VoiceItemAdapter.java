/*
 * Draws each voice-built row with its name and count, description, favourite mark, colour strip
 * and picture. It keeps the chosen counts in quantities, keyed by product key, and the activity's
 * save task reads that map. Selected rows show plus and minus buttons: plus raises the count, and
 * minus lowers it or deselects the row once the count is 1 or less. A deselected row loses its
 * stored count on its next redraw. A local "clear-item-cache" broadcast evicts one item's picture
 * from the image loader; the activity unregisters the receiver and shuts the loader down.
 */
package com.ixlenor.listok.ui.activity_voice_input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.list_view_loader.ImageLoader;
import com.ixlenor.listok.utils.list_view_loader.MyCircleImageView;

import java.util.HashMap;
import java.util.List;

public final class VoiceItemAdapter extends ArrayAdapter {

    /**
     * Product key to chosen count; the map is package-visible so the activity's save task can read
     * it.
     */
    HashMap<String,Double> quantities;

    private LayoutInflater inflater;
    private String owner,lang,shop;

    ImageLoader imageLoader;

    private int bottomMargin, sideMargin;
    private VoiceInput_Activity activity;

    /**
     * The context must be a VoiceInput_Activity, because the cast below needs it and the buttons
     * read the user's tax settings from it.
     */
    VoiceItemAdapter(Context context/* it's really an activity! */, String owner, String lang, List<ParcelableProductRow> objects, String shop) {
        super(context, 0, objects);

        this.activity = (VoiceInput_Activity) context;

        imageLoader = new ImageLoader(context);
        // This registration is paired with unregisterReceiver in the activity's onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("clear-item-cache"));
        this.inflater = LayoutInflater.from(context);
        this.owner=owner;
        this.lang=lang;
        this.shop=shop;

        quantities=new HashMap<>();
        // Converts dp to pixels: at density 2.0 the bottom margin is 10 px and the side margin 4
        // px.
        float scale = activity.getResources().getDisplayMetrics().density;
        bottomMargin = (int) (5 * scale);
        sideMargin = (int) (2 * scale);
    }

    private ParcelableProductRow getEntry(int position) {
        return (ParcelableProductRow) super.getItem(position);
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's hashCode, so the stable-id promise below holds only while a row's
        // hashCode does not change.
        return getEntry(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;
        // Recycle existing view if passed as parameter
        View rowView = view;

        // A new row view is inflated and its child views are cached in a holder kept as the tag;
        // recycled views reuse that holder.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView =inflater.inflate(R.layout.item_all_products, parent, false);
            // GET FINAL LAYOUT WIDGETS ---------------------------------------------------------------------------------------------
            holder.container=(LinearLayout) rowView.findViewById(R.id.mainLL);
            holder.nameView = (TextView) rowView.findViewById(R.id.itemName);
            holder.descrView = (TextView) rowView.findViewById(R.id.itemDescr);
            holder.colorView=(ImageView) rowView.findViewById(R.id.color);
            holder.favIcon = (ImageView) rowView.findViewById(R.id.favIcon);
            holder.plusButton = (ImageView) rowView.findViewById(R.id.btnPlus);
            holder.minusButton = (ImageView) rowView.findViewById(R.id.btnMinus);
            holder.pictureView=(MyCircleImageView) rowView.findViewById(R.id.iv_picture) ;

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.position = position;// remember position from getView() func;

        final ParcelableProductRow row=getEntry(position);
        final String key=row.key;
        final boolean selected;
        final Double qty;
        // A selected row shows its stored count, or 0 if it has none; an unselected row drops any
        // stored count, so selecting it again starts from 0.
        if (row.selected) {
            selected=true;
            qty = quantities.get(key) != null ? quantities.get(key) : 0;
        }
        else {
            if(quantities.get(key)!=null)removeQuantity(key);
            selected=false;
            qty=(double)0;
        }
        int color=row.color;
        final  Product product=row.product;

        if (product.isFavorite()) holder.favIcon.setVisibility(View.VISIBLE);
        else holder.favIcon.setVisibility(View.GONE);

        if (product.getDescr() == null || product.getDescr().equals("")) {
            holder.descrView.setVisibility(View.GONE);
        }
        else {
            holder.descrView.setText(product.getDescr());
            holder.descrView.setVisibility(View.VISIBLE);
        }
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                // current quantity, or the one shown when the row was drawn
                Double currentQty = quantities.get(key) != null ? quantities.get(key) : qty;

                if (currentQty > 1) {
                    // intValue drops any fraction before subtracting: 2.5 becomes 1.
                    double count=currentQty.intValue() - 1;
                    double total;
                    if (activity.user.isTaxEnable())
                        total = AppUtils.calculateItemPrice(count, product.getpMap().get(shop), product.getpTMap().get(shop), activity.user.getTaxRate());
                    else total = AppUtils.calculateItemPrice(count, product.getpMap().get(shop), product.getpTMap().get(shop), -1);
                    product.setTotalP(total);
                    quantities.put(key, count);
                    String displayMsg = product.getName() + "["+(int)count+"]";
                    holder.nameView.setText(displayMsg);
                }
                else {
                    row.selected = false;
                    removeQuantity(key);
                    String displayMsg = product.getName() ;
                    holder.nameView.setText(displayMsg);
                    notifyDataSetChanged();
                }
            }
        });
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                // Plus starts from the stored count or, if none, the drawn qty, with any fraction
                // dropped: nothing stored and qty 0 gives 1, and a stored 2.5 gives 3.
                double count=qty.intValue() + 1;
                if (quantities.get(key) != null) count=quantities.get(key).intValue() + 1;
                double total;
                // The total uses the shop's price and price type, with the user's tax rate when
                // tax is enabled and -1 otherwise.
                if (activity.user.isTaxEnable())
                    total = AppUtils.calculateItemPrice(count, product.getpMap().get(shop), product.getpTMap().get(shop), activity.user.getTaxRate());
                else total = AppUtils.calculateItemPrice(count, product.getpMap().get(shop), product.getpTMap().get(shop),-1);
                product.setTotalP(total);
                quantities.put(key, count);

                String displayMsg = product.getName() + "["+(int)count+"]";
                holder.nameView.setText(displayMsg);
            }
        });
        String displayMsg = product.getName();
        // Whole counts show without decimals: 2.0 gives "Name[2]" and 2.5 gives "Name[2.5]"; a
        // count of 0 shows only the name.
        if (qty != 0) {
            if(qty % 1 == 0)displayMsg += "["+(int)(double)qty+"]";
            else displayMsg += "["+qty+"]";
        }
        if (selected) {
            holder.minusButton.setVisibility(View.VISIBLE);
            holder.plusButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.minusButton.setVisibility(View.GONE);
            holder.plusButton.setVisibility(View.GONE);
        }

        holder.nameView.setText(displayMsg);
        holder.colorView.setBackgroundColor(color);

        final MyCircleImageView picture=holder.pictureView;
        // START THE IMAGE DOWNLOAD ----------------------------------------------------------------
        imageLoader.loadImage(owner,lang,product.key, picture,selected);

        // margins depend on the row's place in the list
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.container.getLayoutParams();

        // A single row gets side, top and bottom margins; the first row gets a top margin and a 1
        // px gap; the last gets the bottom margin; middle rows get only the 1 px gap.
        if (position == 0 && position == getCount() - 1) {
            params.setMargins(sideMargin, sideMargin, sideMargin, bottomMargin);
        }
        else if (position == 0) {
            params.setMargins(sideMargin, sideMargin, sideMargin, 1);
        }
        else if (position == getCount() - 1) {
            params.setMargins(sideMargin, 0, sideMargin, bottomMargin);
        }
        else {
            params.setMargins(sideMargin, 0, sideMargin, 1);
        }
        holder.container.setLayoutParams(params);
        return rowView;
    }

    // forget the quantity chosen for an item
    private void removeQuantity(String key) {
        // A later redraw shows no count for this key.
        quantities.remove(key);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Evicts the cached picture of the item named in ITEM_ID, so the next getView loads it
            // again.
            final String itemKey = intent.getStringExtra("ITEM_ID");
            imageLoader.removeFromCache(itemKey);
        }
    };

    // holds the views of one row
    public static final class ViewHolder {
        int position;

        LinearLayout container;
        TextView nameView;
        TextView descrView;
        ImageView plusButton;
        ImageView minusButton;
        ImageView colorView;
        MyCircleImageView pictureView;
        ImageView favIcon;
    }
}
