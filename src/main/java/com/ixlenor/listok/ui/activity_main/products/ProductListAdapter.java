/*
 * Shows the user's products in a list, one row per ParcelableProductRow, with a picture, name,
 * optional description, category colour and favourite mark. Each row's overflow button opens a
 * popup that can delete the product from the database together with its picture entry and file,
 * open it in EditItemDialog, or show its picture. The items field is separate from the displayed
 * rows: getView marks a row selected when an equal row is in it and passes that flag to the image
 * loader. A local broadcast receiver lets other code evict one product's picture from the loader's
 * cache.
 */
package com.ixlenor.listok.ui.activity_main.products;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.image_service.ImageDeleteService;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.ui.activity_active_list.dialogs.ImageDialog;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.list_view_loader.ItemAdapter;
import com.ixlenor.listok.utils.list_view_loader.ImageLoader;
import com.ixlenor.listok.utils.list_view_loader.MyCircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProductListAdapter extends ItemAdapter {
    /**
     * Pixel sizes converted from dp: 5 and 2 times the screen density, truncated; at density 2.0
     * they are 10 and 4 pixels, at 1.5 they are 7 and 3.
     */
    private int lastItemMargin;
    private int itemMargin;
    LayoutInflater inflater;
    /**
     * Starts empty and is not the list given to the superclass; displayed rows equal to an entry
     * here are drawn as selected.
     */
    public ArrayList<ListRow> items;
    MainActivity activity;
    ProductsFragment fragment;
    // Drops the cached picture of the item named in the broadcast
    BroadcastReceiver clearCacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ITEM_ID extra is used directly as the cache key, matching the product key that
            // getView passes to loadImage.
            String key = intent.getStringExtra("ITEM_ID");
            loader.removeFromCache(key);
        }
    };

    public ProductListAdapter(Context context, ProductsFragment fragment, List<ListRow> items) {
        super(context, items);
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        activity = ((MainActivity) context);

        loader = new ImageLoader(activity.getApplicationContext());

        // Only broadcasts sent through LocalBroadcastManager with the "clear-item-cache" action
        // reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(clearCacheReceiver,
                new IntentFilter("clear-item-cache"));
        float scale = activity.getResources().getDisplayMetrics().density;
        lastItemMargin = (int) (5 * scale);
        itemMargin = (int) (2 * scale);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the row's hashCode, and hasStableIds declares them stable, so a row's hash
        // must not change while it is shown.
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the row; getView inflates the same layout for every type but
        // binds data only for type 0.
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        final int type = getItemViewType(position);
        View v;
        // A recycled view keeps its ViewHolder in its tag, so the child lookups happen only when a
        // view is first inflated.
        if (convertView == null) {
            v = inflater.inflate(R.layout.item_all_products_edit, parent, false);
            holder = new ViewHolder();
            holder.mainLayout = (LinearLayout) v.findViewById(R.id.mainLL);
            holder.nameView = (TextView) v.findViewById(R.id.itemName);
            holder.descrView = (TextView) v.findViewById(R.id.itemDescr);
            holder.moreButton = (ImageView) v.findViewById(R.id.more_btn);
            holder.favIcon = (ImageView) v.findViewById(R.id.favIcon);
            holder.colorView = (ImageView) v.findViewById(R.id.color);
            holder.pictureView = (MyCircleImageView) v.findViewById(R.id.iv_picture);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        if (type == 0) {
            ParcelableProductRow row = (ParcelableProductRow) getItem(position);
            // Selection is recomputed on every bind from membership in items and written back onto
            // the row.
            if (items.indexOf(row) != -1) {
                row.selected = true;
            } else {
                row.selected = false;
            }
            final int color = row.color;
            final Product product = row.product;
            MyCircleImageView imageView = holder.pictureView;
            // The picture is looked up by product key under the user's email and language, with
            // the selected flag passed along.
            loader.loadImage(App.encodedEmail, App.language, product.key, imageView, row.selected);

            // hasImage is captured at bind time, so the popup chosen later reflects App.imageNames
            // as it was when the row was bound.
            final boolean hasImage = App.imageNames.containsKey(product.key);
            if (product.isFavorite()) {
                holder.favIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favIcon.setVisibility(View.GONE);
            }

            holder.nameView.setText(product.getName());

            if (product.getDescr() != null && !product.getDescr().equals("")) {
                holder.descrView.setText(product.getDescr());
                holder.descrView.setVisibility(View.VISIBLE);
            } else {
                holder.descrView.setVisibility(View.GONE);
            }

            holder.colorView.setBackgroundColor(color);

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final PopupMenu menu = new PopupMenu(activity, view);
                    // Rows with a known image name get the menu variant that carries the picture
                    // action.
                    if (!hasImage)
                        menu.inflate(R.menu.popup_active_list_item);
                    else
                        menu.inflate(R.menu.popup_active_list_item_image);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_remove:
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                                    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_remove_items, null);
                                    TextView textView = ((TextView) dialogView.findViewById(R.id.tvMessage));
                                    textView.setText(activity.getString(R.string.ask_delete_item));
                                    dialog.setView(dialogView);
                                    dialog.setPositiveButton(activity.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Context context = activity;
                                            String key = product.key;
                                            DatabaseReference dbRef = FirebaseDatabase.getInstance(App.database).getReference();
                                            Map<String, Object> productMap = new HashMap<>();
                                            // Putting null for both paths in one updateChildren
                                            // call removes the product and its picture entry in
                                            // the same write.
                                            productMap.put("userItems/" + App.encodedEmail + "/" + App.language + "/" + key, null);
                                            productMap.put("pImages/" + App.encodedEmail + "/" + App.language + "/" + key, null);
                                            dbRef.updateChildren(productMap);

                                            // The stored picture file is removed by the service
                                            if (App.imageNames.get(key) != null) {
                                                ArrayList<String> imgNamesList = new ArrayList<>();
                                                // The service takes a list of names; here it holds
                                                // the single file name recorded for this key.
                                                imgNamesList.add(App.imageNames.get(key));

                                                Intent intent = new Intent(context, ImageDeleteService.class);
                                                intent.putStringArrayListExtra("IMG_NAMES_LIST", imgNamesList);
                                                intent.putExtra("ENCODED_EMAIL", App.encodedEmail);
                                                intent.putExtra("lang", App.language);
                                                context.startService(intent);
                                            }
                                            // Sets the fragment's loader delay to zero, as
                                            // AddProductDialog does after adding a product.
                                            fragment.itemsLoader.delay = 0;
                                            menu.dismiss();
                                        }
                                    });
                                    dialog.setNegativeButton(activity.getString(R.string.btn_no), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                                    dialog.show();
                                    return true;
                                case R.id.action_edit:
                                    // Editing passes the product and its row colour to
                                    // EditItemDialog.
                                    EditItemDialog.newInstance(product, color).show(activity.getSupportFragmentManager(), "EditUserItem_DialogFragment");
                                    menu.dismiss();
                                    return true;
                                case R.id.action_image:
                                    ImageDialog.newInstance(App.imageNames.get(product.key), App.encodedEmail, App.language).
                                            show(activity.getSupportFragmentManager(), "ShowImage_DialogFragment");
                                    // break leads to the return true after the switch, so the
                                    // click counts as handled.
                                    break;
                                default:
                                    // Menu items not handled here return false, leaving the click
                                    // unconsumed.
                                    return false;
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
            });
            // First and last rows get extra outer margins
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.mainLayout.getLayoutParams();
            // Margins: a lone row gets itemMargin on top and lastItemMargin below; the first of
            // several gets itemMargin on top and 1 pixel below; the last gets 0 on top and
            // lastItemMargin below; any other gets 0 on top and 1 pixel below, leaving a 1-pixel
            // gap between rows.
            if (position == 0 && position == (getCount() - 1)) {
                layoutParams.setMargins(itemMargin, itemMargin, itemMargin, lastItemMargin);
            } else if (position == 0) {
                layoutParams.setMargins(itemMargin, itemMargin, itemMargin, 1);
            } else if (position == (getCount() - 1)) {
                layoutParams.setMargins(itemMargin, 0, itemMargin, lastItemMargin);
            } else
                layoutParams.setMargins(itemMargin, 0, itemMargin, 1);
            holder.mainLayout.setLayoutParams(layoutParams);
        }
        return v;
    }

    /**
     * Holds the looked-up child views of one row layout; it is stored as the row view's tag.
     */
    public static final class ViewHolder {
        LinearLayout mainLayout;
        TextView nameView;
        TextView descrView;
        ImageView moreButton;
        ImageView colorView;
        MyCircleImageView pictureView;
        ImageView favIcon;
    }
}
