/*
 * Shows product rows, where a product already in the current list gets a count in its name and
 * plus and minus buttons. Count edits are not written straight away: itemCounts holds the edited
 * count per row key, and pendingValues holds the matching count and totalP values under their full
 * database paths. saveChanges later sends all of pendingValues in one updateChildren call on a
 * serial background thread and then empties both maps. Lowering a count from 1 or less deletes the
 * entry at once instead. A local broadcast named "clear-item-cache" evicts one item's image from
 * the ImageLoader cache.
 */
package com.ixlenor.listok.ui.activity_active_list.items;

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

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.ui.activity_active_list.ActiveListFragment;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.list_view_loader.ImageLoader;
import com.ixlenor.listok.utils.list_view_loader.MyCircleImageView;
import com.ixlenor.listok.utils.thread.SerialHandlerThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActiveItemsAdapter extends ArrayAdapter {
    public ActiveListFragment fragment;
    public String listId;
    public String ownerId;
    private String lang;
    private String storeId;
    /**
     * Becomes false on any plus or minus click. It becomes true again when the saveChanges task
     * runs, or after a deletion that leaves pendingValues empty. saveChanges does nothing while it
     * is true.
     */
    private boolean isSynced;
    public ImageLoader imageLoader;
    public ListActiveActivity activity;
    /**
     * Keys have the form listItems/owner/store/list/key/count or /totalP, so the map can be handed
     * to updateChildren unchanged.
     */
    public HashMap<String, Object> pendingValues;
    /**
     * Maps a row key to its count as edited since the last save. When a row is bound, this value
     * takes priority over the count stored on the Product.
     */
    public HashMap<String, Double> itemCounts;
    /**
     * Single-threaded, so saves posted by saveChanges run one after another in the order they were
     * posted.
     */
    public SerialHandlerThread executor;
    public LayoutInflater inflater;
    /**
     * Both margins are pixel values converted from dp once in the constructor.
     */
    private int bottomMargin;
    private int edgeMargin;
    public final static class ItemType {
        protected ItemType() {}
        public static final int TYPE_ITEM = 1;
        public static final int TYPE_PLACEHOLDER = 2;
        private static final int[] VALUES = new int[]{TYPE_ITEM, TYPE_PLACEHOLDER};

        /**
         * Returns a copy so callers cannot change the shared array. Its length of 2 is what
         * getViewTypeCount reports.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    /**
     * Listens for the "clear-item-cache" broadcast and drops the cached image for the item id
     * carried in the "ITEM_ID" extra.
     */
    public BroadcastReceiver itemRemovedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("ITEM_ID");
            imageLoader.removeFromCache(id);
        }
    };

    /**
     * The context must be a ListActiveActivity, or the cast below throws a ClassCastException. The
     * background thread is started here so that saveChanges can post to it.
     */
    public ActiveItemsAdapter(Context context, List<ListRow> objectList, String ownerId, String lang, String listId, String storeId) {
        super(context, 0, objectList);
        executor = new SerialHandlerThread("thread-all-items-adapter");
        executor.start();
        inflater = LayoutInflater.from(context);
        activity = (ListActiveActivity) context;
        this.ownerId = ownerId;
        this.lang = lang;
        this.listId = listId;
        this.storeId = storeId;
        // "android:switcher:<pager id>:0" is the tag a FragmentPagerAdapter gives page 0, so this
        // is the first page of the pager R.id.pager.
        fragment = (ActiveListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);
        pendingValues = new HashMap<>();
        itemCounts = new HashMap<>();
        isSynced = true;
        imageLoader = new ImageLoader(activity.getApplicationContext());
        LocalBroadcastManager.getInstance(context).registerReceiver(itemRemovedReceiver, new IntentFilter("clear-item-cache"));
        // A screen density of 2.0 gives bottomMargin 10 px and edgeMargin 4 px.
        float density = activity.getResources().getDisplayMetrics().density;
        bottomMargin = (int) (5.0f * density);
        edgeMargin = (int) (2.0f * density);
    }

    @Override
    public final int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public final long getItemId(int position) {
        // Ids come from the row's hashCode, so with hasStableIds returning true, an id stays the
        // same only as long as that hashCode does.
        return getEntry(position).hashCode();
    }

    public final ListRow getEntry(int position) {
        return (ListRow) super.getItem(position);
    }

    @Override
    public final int getItemViewType(int position) {
        return getEntry(position).getViewType();
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        final View v;
        int type = getItemViewType(position);
        ViewHolder holder;
        // The views inside the row are looked up only once per inflated row; a recycled row reads
        // its holder back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.item_all_products, parent, false);
            holder.container = (LinearLayout) v.findViewById(R.id.mainLL);
            holder.nameView = (TextView) v.findViewById(R.id.itemName);
            holder.descrView = (TextView) v.findViewById(R.id.itemDescr);
            holder.colorView = (ImageView) v.findViewById(R.id.color);
            holder.favIcon = (ImageView)v.findViewById(R.id.favIcon);
            holder.plusButton = (ImageView) v.findViewById(R.id.btnPlus);
            holder.minusButton = (ImageView) v.findViewById(R.id.btnMinus);
            holder.pictureView = (MyCircleImageView) v.findViewById(R.id.iv_picture);
            v.setTag(holder);
        } else {
            v = view;
            holder = (ViewHolder) v.getTag();
        }
        holder.position = position;
        boolean minusBtnVisibility = false;
        switch (type) {
            // view type 0 is a product row
            case 0:
                final ParcelableProductRow row = (ParcelableProductRow) getEntry(position);
                // indexOf compares by equals, so a row counts as selected when its product appears
                // among the current list's items.
                final int index = fragment.dataController.getItems().indexOf(row.product);
                final String key = row.key;
                Double entryCount = 0.0;
                if (index != -1) {
                    minusBtnVisibility = true;
                    row.selected = true;
                    // An edited count that has not been saved yet wins over the stored count.
                    // Without this, a recycled row would show the old value.
                    entryCount = itemCounts.get(key) != null ? itemCounts.get(key) : ((Product) fragment.dataController.getItems().get(index)).getCount();
                } else {
                    // The product is no longer in the list, so its unsaved edits are dropped and a
                    // later save will not bring them back.
                    if (itemCounts.get(key) != null) {
                        clearItemCache(key);
                    }
                    row.selected = false;
                }
                final int color = row.color;
                final Product product = row.product;

                if (product.isFavorite()) {
                    holder.favIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favIcon.setVisibility(View.GONE);
                }

                // set item's description
                if (product.getDescr() == null || product.getDescr().equals("")) {
                    holder.descrView.setVisibility(View.GONE);
                } else {
                    holder.descrView.setText(product.getDescr());
                    holder.descrView.setVisibility(View.VISIBLE);
                }

                // Minus button decreases the count or removes the item from the current list
                final ViewHolder boundHolder = holder;
                // The listeners capture this count as it was at binding time. That is why each
                // click first checks itemCounts for a newer value.
                final Double finalEntryCount = entryCount;
                holder.minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        activity.listChanged = true;
                        isSynced = false;
                        Double cachedCount = itemCounts.get(key);
                        double newCount = cachedCount != null ? cachedCount : finalEntryCount;
                        if (newCount > 1) {
                            // The fraction is dropped before subtracting, so a count of 3.5
                            // becomes 2.
                            newCount = (int) newCount - 1;
                            double entryTotalPrice;
                            // The total price uses the product's price and price-map entries for
                            // this store. The user's tax rate is passed when tax is on, and -1 in
                            // its place when it is off.
                            if (fragment.dataController.user.isTaxEnable()) {
                                entryTotalPrice = AppUtils.calculateItemPrice(newCount, product.getpMap().get(storeId), product.getpTMap().get(storeId), fragment.dataController.user.getTaxRate());
                            } else {
                                entryTotalPrice = AppUtils.calculateItemPrice(newCount, product.getpMap().get(storeId), product.getpTMap().get(storeId), -1);
                            }
                            // The new values are only queued here. They reach the database when
                            // saveChanges runs.
                            pendingValues.put("listItems/" + ownerId + "/" + storeId + "/" + listId + "/" + key + "/count", newCount);
                            pendingValues.put("listItems/" + ownerId + "/" + storeId + "/" + listId + "/" + key + "/totalP", entryTotalPrice);
                            itemCounts.put(key, newCount);
                            String name = product.getName() + "[" + (int) newCount + "]";
                            boundHolder.nameView.setText(name);
                        } else {
                            // A count of 1 or less is not lowered. Instead, the whole entry is
                            // written as null, which deletes it in Firebase right away, and its
                            // queued edits are discarded.
                            fragment.dataController.delay = 0;
                            DatabaseReference reference = FirebaseDatabase.getInstance(App.database).getReference();
                            Map pairs = new HashMap<>();
                            pairs.put("listItems/" + ownerId + "/" + storeId + "/" + listId + "/" + key, null);
                            reference.updateChildren(pairs);
                            clearItemCache(key);
                            // The adapter counts as synced again only if no other row still has
                            // queued edits.
                            if (pendingValues.size() == 0) {
                                isSynced = true;
                            }
                            String name = product.getName();
                            boundHolder.nameView.setText(name);
                        }
                    }
                });

                // Plus button increases the item's count
                holder.plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        activity.listChanged = true;
                        isSynced = false;
                        // The count is truncated and then incremented, so 2.5 becomes 3. An edited
                        // count from itemCounts replaces the binding-time count.
                        double newCount = finalEntryCount.intValue() + 1;
                        Double cachedCount = itemCounts.get(key);
                        if (cachedCount != null) {
                            newCount = cachedCount.intValue() + 1;
                        }
                        double entryTotalPrice;
                        if (fragment.dataController.user.isTaxEnable()) {
                            entryTotalPrice = AppUtils.calculateItemPrice(newCount, product.getpMap().get(storeId), product.getpTMap().get(storeId), fragment.dataController.user.getTaxRate());
                        } else {
                            entryTotalPrice = AppUtils.calculateItemPrice(newCount, product.getpMap().get(storeId), product.getpTMap().get(storeId), -1);
                        }
                        pendingValues.put("listItems/" + ownerId + "/" + storeId + "/" + listId + "/" + key + "/count", newCount);
                        pendingValues.put("listItems/" + ownerId + "/" + storeId + "/" + listId + "/" + key + "/totalP", entryTotalPrice);
                        itemCounts.put(key, newCount);
                        String name = product.getName() + "[" + (int) newCount + "]";
                        boundHolder.nameView.setText(name);
                    }
                });

                String itemName = product.getName();
                // A count of 2.0 shows as "Name[2]", 2.5 as "Name[2.5]", and 0 adds no suffix.
                if (entryCount != 0) {
                    if (entryCount % 1 == 0) {
                        itemName = itemName + "[" + (int) entryCount.doubleValue() + "]";
                    } else {
                        itemName = itemName + "[" + entryCount + "]";
                    }
                }
                // Only rows whose product is in the current list get the count buttons.
                if (minusBtnVisibility) {
                    holder.minusButton.setVisibility(View.VISIBLE);
                    holder.plusButton.setVisibility(View.VISIBLE);
                } else {
                    holder.minusButton.setVisibility(View.GONE);
                    holder.plusButton.setVisibility(View.GONE);
                }
                holder.nameView.setText(itemName);
                holder.colorView.setBackgroundColor(color);
                MyCircleImageView imageView = holder.pictureView;
                // The last argument tells the loader whether the row's product is in the current
                // list.
                imageLoader.loadImage(ownerId, lang, product.key, imageView, minusBtnVisibility);
                break;
        }
        // The cast assumes the row's container sits in a FrameLayout. The first row gets a top
        // edge margin, the last row gets the larger bottom margin, a single row gets both, and
        // other rows are separated by a 1 px bottom gap.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.container.getLayoutParams();
        if (position == 0 && position == getCount() - 1) {
            params.setMargins(edgeMargin, edgeMargin, edgeMargin, bottomMargin);
        } else if (position == 0) {
            params.setMargins(edgeMargin, edgeMargin, edgeMargin, 1);
        } else if (position == getCount() - 1) {
            params.setMargins(edgeMargin, 0, edgeMargin, bottomMargin);
        } else {
            params.setMargins(edgeMargin, 0, edgeMargin, 1);
        }
        holder.container.setLayoutParams(params);
        return v;
    }

    // Writes all pending count and price changes to the database in one update
    public final void saveChanges() {
        // The write, the clearing of both maps and the reset of isSynced all happen inside the
        // task on the adapter's serial thread, not on the caller's thread.
        if (!isSynced) {
            executor.post(new Runnable() {
                @Override
                public final void run() {
                    DatabaseReference reference = FirebaseDatabase.getInstance(App.database).getReference();
                    reference.updateChildren(pendingValues);
                    if (pendingValues != null) {
                        pendingValues.clear();
                    }
                    if (itemCounts != null) {
                        itemCounts.clear();
                    }
                    isSynced = true;
                }
            });
        }
    }

    /**
     * Removes the edited count and both queued database values for one row, so the next save
     * writes nothing for it.
     */
    private void clearItemCache(String key) {
        itemCounts.remove(key);
        pendingValues.remove("listItems/" + ownerId + "/" + storeId + "/" + listId + "/" + key + "/count");
        pendingValues.remove("listItems/" + ownerId + "/" + storeId + "/" + listId + "/" + key + "/totalP");
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    /**
     * Holds the row's views so getView does not repeat findViewById on recycled rows. position
     * records which row the view was last bound to.
     */
    public final static class ViewHolder {
        LinearLayout container;
        ImageView colorView;
        ImageView favIcon;
        ImageView minusButton;
        ImageView plusButton;
        TextView nameView;
        TextView descrView;
        MyCircleImageView pictureView;
        int position;
    }
}
