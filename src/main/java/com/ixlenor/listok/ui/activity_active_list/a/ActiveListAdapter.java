/*
 * Binds product rows and category head rows to a ListView, on top of ItemAdapter's row list and
 * image loader. The constructor reads theme colors and drawables, installs a placeholder image
 * loader and listens for "clear-item-cache" broadcasts that evict one item's image. getView
 * recycles views through a ViewHolder and redraws each product row: text, amount and price, image,
 * bought or normal styling, buyer name and a popup menu for edit, remove or image. Callers fill
 * headerPositions and footerPositions to set each row's margins within its group, and
 * selectedItems to switch rows into multi-select. onDestroyed must be called at the end to
 * unregister the receiver and shut the loader down.
 */
package com.ixlenor.listok.ui.activity_active_list.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.h6ah4i.android.materialshadowninepatch.MaterialShadowContainerView;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ActiveListFragment;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_active_list.dialogs.EditItemDialog;
import com.ixlenor.listok.ui.activity_active_list.dialogs.ImageDialog;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.PlaceholderRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ProductRow;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.list_view_loader.ItemAdapter;
import com.ixlenor.listok.utils.list_view_loader.MyCircleImageView;
import com.ixlenor.listok.utils.list_view_loader.PlaceholderImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActiveListAdapter extends ItemAdapter {
    public String ownerId;
    public String listId;
    public ListActiveActivity activity;
    /**
     * Keys are adapter positions of the first row in a group; only the keys are read here.
     */
    public HashMap<Integer, Integer> headerPositions;
    /**
     * Keys are adapter positions of the last row in a group; a position may be in both maps when a
     * group has one row.
     */
    public HashMap<Integer, Integer> footerPositions;
    /**
     * Rows picked in multi-select; while it is non-empty every row hides its more button.
     */
    public ArrayList<ProductRow> selectedItems;
    private int itemSelector;
    private int itemSelectorChecked;
    private int checkedTextColor;
    private int shadowRes;
    public ActiveListFragment fragment;
    public LayoutInflater inflater;
    float density;
    int padding;
    int smallSpace;

    public ActiveListAdapter(Context context, ActiveListFragment fragment, List<ListRow> rows, String ownerId, String listId) {
        super(context,rows);
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        this.activity = (ListActiveActivity) context;
        this.ownerId = ownerId;
        this.listId = listId;
        this.selectedItems = new ArrayList<>();

        density = context.getResources().getDisplayMetrics().density;
        // Both are pixel values from dp, cut off by the int cast: at density 3.0 padding is 15 and
        // smallSpace is 6, at 1.5 they are 7 and 3.
        padding = (int) (5*density);
        smallSpace = (int) (2*density);

        headerPositions = new HashMap<>();
        footerPositions = new HashMap<>();

        TypedArray styledAttributes = context.obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.list_item_selector });
        // -1 is the fallback when the theme does not define the attribute.
        itemSelector = styledAttributes.getResourceId(0, -1);
        styledAttributes.recycle();
        styledAttributes = context.obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.list_item_selector_checked });
        itemSelectorChecked = styledAttributes.getResourceId(0, -1);
        styledAttributes.recycle();
        styledAttributes = context.obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.list_item_text_color_checked });
        // The fallback -1 is the ARGB color 0xFFFFFFFF, opaque white.
        checkedTextColor = styledAttributes.getColor(0, -1);
        styledAttributes.recycle();
        styledAttributes = context.obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.image_shadow });
        shadowRes = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();

        // Replaces the loader field inherited from ItemAdapter, which getView and onDestroyed then
        // use.
        super.loader = new PlaceholderImageLoader(activity, shadowRes);

        // The receiver keeps this adapter reachable through LocalBroadcastManager until
        // onDestroyed unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(itemCacheReceiver,
                new IntentFilter("clear-item-cache"));
    }

    public static final class ViewType {
        public static final int
                TYPE_ITEM = 0x00000001,
                TYPE_HEAD = 0x00000002;
        private static final int[] TYPES = new int[] {
                TYPE_ITEM, TYPE_HEAD,
        };

        protected ViewType() {}
    }

    @Override
    public final int getViewTypeCount() {
        // ListView uses this count, two, to keep separate recycle pools per view type.
        return ViewType.TYPES.length;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final ListRow getItem(int position) {
        return getEntry(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id comes from the row's hashCode, and hasStableIds tells ListView that ids follow
        // rows across data changes.
        return getEntry(position).hashCode();
    }

    public final ListRow getEntry(int position) {
        // A position at or past the end yields a fresh PlaceholderRow with an empty name instead
        // of an exception, so view type lookups never fail on a stale position.
        if (position < getCount()) return super.getItem(position);
        else return new PlaceholderRow("");
    }

    @Override
    public final int getItemViewType(int position) {
        return getEntry(position).getViewType();
    }

    public static final class ViewHolder {
        public MaterialShadowContainerView shadowContainer;
        public LinearLayout container;
        public ImageView colorBar;
        public MyCircleImageView image;
        public MyCircleImageView imageSelected;
        public TextView nameView;
        public TextView priceView;
        public TextView amountView;
        public TextView descrView;
        public ImageView moreButton;
        public TextView headView;

        /**
         * Selector and color are copied per holder when the view is inflated, so binding reads
         * them from the holder.
         */
        public int normalBackground;
        public int boughtBackground;
        public int boughtTextColor;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        final ViewHolder holder;

        // row view types: 0 is a product row, 1 is a list head
        if (view == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    view = inflater.inflate(R.layout.item_product, parent, false);
                    holder.shadowContainer = view.findViewById(R.id.shadow_item_container);
                    holder.container = view.findViewById(R.id.container);
                    holder.colorBar = view.findViewById(R.id.color);
                    holder.image = view.findViewById(R.id.iv_image);
                    holder.imageSelected = view.findViewById(R.id.iv_image_selected);
                    holder.nameView = view.findViewById(R.id.itemName);
                    holder.priceView = view.findViewById(R.id.itemPrice);
                    holder.amountView = view.findViewById(R.id.itemAmount);
                    holder.descrView = view.findViewById(R.id.itemDescr);
                    holder.moreButton = view.findViewById(R.id.more_btn);

                    holder.normalBackground = itemSelector;
                    holder.boughtBackground = itemSelectorChecked;
                    holder.boughtTextColor = checkedTextColor;
                    break;
                case 1:
                    view = inflater.inflate(R.layout.item_active_list_head, parent, false);
                    holder.headView = (TextView) view;
                    break;
            }
            view.setTag(holder);
        } else {
            // The tag is always a ViewHolder of this type, because ListView only passes back a
            // recycled view from the pool of the same view type.
            holder = (ViewHolder) view.getTag();
        }

        switch (type) {
            case 0: {
                final ProductRow entry = (ProductRow) getEntry(position);
                final Product product = entry.product;
                final UserList shoppingList = entry.shoppingList;
                final UserProfile user = entry.user;
                final int color = entry.color;
                // Checked at bind time; it picks which popup menu the more button inflates, and
                // only the image variant can lead to action_image.
                final boolean hasImage = App.imageNames.containsKey(product.key);

                // The click listener is set again on every bind, because a recycled view still
                // holds the listener for the product it showed before.
                if (selectedItems.size() == 0) {
                    holder.moreButton.setVisibility(View.VISIBLE);
                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final PopupMenu menu = new PopupMenu(activity, v);
                            if(!hasImage) menu.inflate(R.menu.popup_active_list_item);
                            else menu.inflate(R.menu.popup_active_list_item_image);
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.action_edit:
                                            // With no user profile on the row the edit dialog is
                                            // not shown, but the menu still closes and the click
                                            // is consumed.
                                            if(user != null) {
                                                EditItemDialog dialog = EditItemDialog.newInstance(listId, product, color, shoppingList, user);
                                                dialog.show(activity.getSupportFragmentManager(), "EditItem_DialogFragment");
                                            }
                                            menu.dismiss();
                                            return true;
                                        case R.id.action_remove: {
                                            // Flags the activity that the list was changed before
                                            // the delete is sent.
                                            activity.listChanged = true;
                                            String shop = shoppingList.getShop();
                                            String clickedItemKey = product.key;
                                            HashMap<String, UserProfile> map = activity.members;
                                            // The item's path under listItems is mapped to null.
                                            // AppUtils.putUserListTimestamp adds entries for the same
                                            // list, shop and owner to this map, so everything goes
                                            // out in one call.
                                            DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
                                            HashMap<String, Object> updatedItem = new HashMap<>();
                                            // In a multi-path update a null value deletes that
                                            // path, so this entry removes the item from the list.
                                            updatedItem.put("/listItems/" + ownerId + "/"+shop+"/" + listId + "/" + clickedItemKey, null);
                                            AppUtils.putUserListTimestamp(map, shop, listId, ownerId, updatedItem);
                                            // One updateChildren call applies the delete and the
                                            // timestamp entries together.
                                            rootRef.updateChildren(updatedItem);
                                            // Lowers the wait before the refresh that follows the
                                            // removal.
                                            fragment.dataController.delay = 0;

                                            menu.dismiss();
                                            return true;
                                        }
                                        case R.id.action_image: {
                                            ImageDialog dialog = ImageDialog.newInstance(App.imageNames.get(product.key), shoppingList.getOwner(), shoppingList.getLang());
                                            dialog.show(activity.getSupportFragmentManager(), "ShowImage_DialogFragment");
                                            return true;
                                        }
                                        default:
                                            return false;
                                    }
                                }
                            });
                            menu.show();
                        }
                    });
                } else {
                    holder.moreButton.setVisibility(View.INVISIBLE);
                }

                String amountText = "";
                String priceText = "";
                String descriptionText = "";

                holder.nameView.setText(product.getName());
                // Names the product the row shows now, for the buyer lookup below.
                holder.descrView.setTag(product.key);
                if (product.getCount() > 0) {
                    // x % 1 == 0 tests for a whole number so it is shown without a decimal part:
                    // 2.0 with unit kg gives "2 kg", 2.5 gives "2.5 kg". A count of zero or below
                    // leaves the text empty.
                    if (product.getCount() % 1 == 0)
                        amountText += (int) product.getCount() + " " + product.getUnit();
                    else amountText += product.getCount() + " " + product.getUnit();
                }
                // Same whole-number rule for the total price, followed by the user's currency.
                if (product.getTotalP() > 0) {
                    if (product.getTotalP() % 1 == 0)
                        priceText += (int) product.getTotalP() + " " + user.getCurrency();
                    else priceText += product.getTotalP() + " " + user.getCurrency();
                }

                holder.priceView.setText(priceText);
                holder.amountView.setText(amountText);
                holder.colorBar.setBackgroundColor(color);

                MyCircleImageView imageView = holder.image;
                // Passes the bought flag so the loader can draw the bought variant of the image.
                loader.loadImage(user.getEmail(), user.getLang(), product.key, imageView, product.isBought());

                // A bought product with no buyer recorded falls through to the normal styling.
                if (product.isBought() && product.getBoughtBy() != null) {
                    // Each branch sets every property the other branch changes, since a recycled
                    // view may still carry the other style.
                    holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.nameView.setTextColor(holder.boughtTextColor);
                    if (product.getBoughtBy().equals(App.encodedEmail)) {
                        holder.descrView.setVisibility(View.VISIBLE);
                        holder.descrView.setText(activity.getString(R.string.bought_by_you));
                    } else {
                        // The buyer's name is fetched on each bind and filled in when the read
                        // returns. Nothing is shown if the profile is missing, the activity is
                        // gone or the row has since been bound to another product.
                        holder.descrView.setVisibility(View.GONE);
                        FirebaseDatabase.getInstance(App.database).getReference("users").child(product.getBoughtBy()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                UserProfile buyer = snapshot.getValue(UserProfile.class);
                                if (buyer != null && activity != null && product.key.equals(holder.descrView.getTag())) {
                                    holder.descrView.setVisibility(View.VISIBLE);
                                    holder.descrView.setText(activity.getString(R.string.bought_by) + " " + buyer.getName());
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                    // Bought rows drop amount, price and shadow; the color bar is INVISIBLE rather
                    // than GONE, so it still holds its space.
                    holder.amountView.setVisibility(View.GONE);
                    holder.priceView.setVisibility(View.GONE);
                    holder.colorBar.setVisibility(View.INVISIBLE);
                    if(selectedItems.contains(entry)) {
                        holder.image.setVisibility(View.GONE);
                        holder.imageSelected.setVisibility(View.VISIBLE);
                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.imageSelected.setVisibility(View.GONE);
                    }

                    holder.container.setBackgroundResource(holder.boughtBackground);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.container.getLayoutParams();
                    // Bought rows always take the plain 1-pixel bottom margin, whatever their
                    // place in the group.
                    layoutParams.setMargins(smallSpace, 0, smallSpace, 1);
                    holder.container.setLayoutParams(layoutParams);

                    holder.shadowContainer.setShadowElevation(0);
                } else {
                    // Clears the strike-through flag that a recycled bought row may have left.
                    holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                    if (product.getDescr() != null && !product.getDescr().equals("")) {
                        descriptionText += product.getDescr();
                        holder.descrView.setVisibility(View.VISIBLE);
                    } else {
                        holder.descrView.setVisibility(View.GONE);
                    }
                    holder.descrView.setText(descriptionText);
                    holder.amountView.setVisibility(View.VISIBLE);
                    holder.priceView.setVisibility(View.VISIBLE);
                    holder.colorBar.setVisibility(View.VISIBLE);
                    if(selectedItems.contains(entry)) {
                        holder.image.setVisibility(View.GONE);
                        holder.imageSelected.setVisibility(View.VISIBLE);
                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.imageSelected.setVisibility(View.GONE);
                    }

                    holder.container.setBackgroundResource(holder.normalBackground);
                    holder.shadowContainer.setShadowElevation(smallSpace);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.container.getLayoutParams();
                    // A row that both opens and closes its group gets space above and below: at
                    // density 3.0 that is top 6 and bottom 15. A first row gets top 6 and bottom
                    // 1, a last row top 0 and bottom 15, and a middle row top 0 and bottom 1.
                    if (headerPositions.containsKey(position) && footerPositions.containsKey(position))
                        layoutParams.setMargins(smallSpace, smallSpace, smallSpace, padding);
                    else if(headerPositions.containsKey(position)){
                        layoutParams.setMargins(smallSpace, smallSpace, smallSpace, 1);
                    }
                    else if(footerPositions.containsKey(position)){
                        layoutParams.setMargins(smallSpace, 0, smallSpace, padding);
                    } else{ layoutParams.setMargins(smallSpace, 0, smallSpace, 1);}
                    holder.container.setLayoutParams(layoutParams);
                }
                break;
            }
            // Every row type other than a product row is bound as a head row.
            default: {
                final PlaceholderRow entry = (PlaceholderRow) getEntry(position);
                // Head rows show the category's name as their text.
                holder.headView.setText(entry.name);
                break;
            }
        }
        return view;
    }

    public BroadcastReceiver itemCacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("ITEM_ID");
            // Evicts only the image cached for that item, so its next bind loads it anew.
            loader.removeFromCache(key);
        }
    };

    public final void clearSelection(){
        selectedItems.clear();
        // Rebinding every row brings back the more buttons and swaps selected images back to
        // normal.
        notifyDataSetChanged();
    }

    public final void onDestroyed() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(itemCacheReceiver);
        // Called after unregistering, so a late broadcast cannot reach the loader once it is shut
        // down.
        loader.shutdown();
    }
}
