/*
 * Copies products the user picked into a shopping list in the Firebase Realtime Database, first
 * creating a new list when asked, and updates the list's item counts and total price.
 * onStartCommand reads its inputs from the intent and resets the counters. syncList then gathers
 * every path to write in one map and sends it with a single updateChildren call before stopSelf.
 * Offline, it writes without reading the list. Online, it reads the list's sharing entries, then
 * its current items and, for a shop other than App.activeShop, the user's item catalogue, each
 * read nested in the previous one's callback.
 */
package com.ixlenor.listok.ui.activity_active_list.fragments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class CopySelectedItemsService extends Service {

    /**
     * Both counts and totalPrice are reset for each command in onStartCommand.
     */
    int boughtCount = 0;
    /**
     * Counts the items in the target list after the copy, both those already there and the copied
     * ones; together with boughtCount it forms the "bought/total" goodsNumber text.
     */
    int itemCount = 0;
    /**
     * BigDecimal.valueOf takes each double through its shortest decimal string, so adding 0.1 and
     * 0.2 gives 0.3 without binary float drift.
     */
    BigDecimal totalPrice;
    Shop shop;
    /**
     * When true, the list read from the intent is replaced by a fresh UserList built in syncList.
     */
    boolean newList;
    UserProfile user;
    ArrayList<Product> selectedItems;
    UserList shoppingList;
    /**
     * Only used as a constructor argument when a new list is built.
     */
    int position;

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service runs only as a started service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        shop = (Shop) intent.getSerializableExtra("activeShop");
        user = (UserProfile) intent.getSerializableExtra("USER");
        newList = intent.getBooleanExtra("isNewList", false);
        // These Product objects are changed in place later: their bought state is cleared and,
        // when repriced, their price fields are set.
        selectedItems = intent.getParcelableArrayListExtra("ITEMS_SELECTED");
        shoppingList = intent.getParcelableExtra("SHOPPING_LIST");
        position = intent.getIntExtra("position", 0);

        totalPrice = new BigDecimal(0);
        boughtCount = 0;
        itemCount = 0;
        syncList();
        // If the process dies before stopSelf, the system restarts the service with this same
        // intent, and syncList runs again from the start.
        return Service.START_REDELIVER_INTENT;
    }


    /**
     * Every branch fills the shared updates map and ends in rootRef.updateChildren followed by
     * stopSelf; the online branches do so only inside the innermost read callback.
     */
    private void syncList() {
        final DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
        final HashMap<String, Object> updates = new HashMap<>();

        // For a new list, push() makes a unique key on the client without writing anything. The
        // list node itself is written later under userLists/<encodedEmail>/<shop.key>/<key>, not
        // under the path the key came from.
        if (newList) {
            final String userListName = getString(R.string.new_list_default_name);
            HashMap<String, Object> timestampCreated = new HashMap<>();
            timestampCreated.put("timestamp", ServerValue.TIMESTAMP);
            shoppingList = new UserList(userListName, shop.key, shop.getShopName(), App.encodedEmail,
                    position, timestampCreated, App.language);
            //create a new list for a new shop

            String key = rootRef.child("userLists").child(shop.key).push().getKey();
            shoppingList.key = key;
            // Registers the current user as the only sharer of the new list; this entry joins the
            // pending updates instead of being written now.
            updates.put("sharedWith/" + App.encodedEmail + "/" + shop.key + "/" + key + "/" + App.encodedEmail, user.toMap());
        }


        // Offline, the whole list node is written as it stands, so its counters and total are not
        // recomputed from the items it already holds.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            updates.put("userLists/" + App.encodedEmail + "/" + shop.key + "/" + shoppingList.key, shoppingList.toMap());
            // For the active shop, the selected items keep the price fields they came with and
            // only lose their bought state.
            if (shop.key.equals(App.activeShop)) {
                for (Product item : selectedItems) {
                    item.setBought(false);
                    item.setBoughtBy(null);
                    updates.put("listItems/" + App.encodedEmail + "/" + shop.key + "/" + shoppingList.key + "/" + item.key, item.toMap());
                }
                // Nothing is read in this path, so the write is sent without waiting on any
                // callback.
                rootRef.updateChildren(updates);
                stopSelf();
            } else {
                DatabaseReference userItemsRef = rootRef.child("userItems").child(App.encodedEmail).child(App.language);

                final HashMap<String, Product> itemsByKey = new HashMap<>();
                userItemsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                            Product item = itemSnapshot.getValue(Product.class);
                            // Catalogue entries are keyed by node name, which matches Product.key
                            // of the selected items.
                            itemsByKey.put(itemSnapshot.getRef().getKey(), item);
                        }

                        for (Product selectedItem : selectedItems) {
                            selectedItem.setBought(false);
                            selectedItem.setBoughtBy(null);
                            // A selected item missing from the catalogue is skipped: it is neither
                            // copied nor priced.
                            Product catalogueItem = itemsByKey.get(selectedItem.key);
                            if (catalogueItem != null) {
                                HashMap<String, Double> pMap = catalogueItem.getpMap();
                                HashMap<String, Integer> pTMap = catalogueItem.getpTMap();
                                double price;
                                int priceType;
                                double calculatedPrice;

                                // Missing price data for this shop falls back to price 0 and price
                                // type 0. For example, pMap {"s1": 2.5} with shop.key "s2" gains
                                // "s2": 0.0, and that default is written back to the catalogue
                                // below.
                                if (pMap == null) {
                                    pMap = new HashMap<>();
                                    pMap.put(shop.key, 0d);
                                } else if (pMap.get(shop.key) == null) {
                                    pMap.put(shop.key, 0d);
                                }

                                if (pTMap == null) {
                                    pTMap = new HashMap<>();
                                    pTMap.put(shop.key, 0);
                                } else if (pTMap.get(shop.key) == null) {
                                    pTMap.put(shop.key, 0);
                                }

                                // Both lookups find an entry, since the defaults above fill any
                                // gap, so unboxing to double and int never meets null.
                                price = pMap.get(shop.key);
                                priceType = pTMap.get(shop.key);
                                // With tax enabled the user's tax rate is passed; otherwise -1d is
                                // passed in its place.
                                if (user.isTaxEnable()) {
                                    calculatedPrice = AppUtils.calculateItemPrice(selectedItem.getCount(), price, priceType, user.getTaxRate());

                                } else {
                                    calculatedPrice = AppUtils.calculateItemPrice(selectedItem.getCount(), price, priceType, -1d);

                                }

                                selectedItem.setpType(priceType);
                                selectedItem.setPrice(price);
                                selectedItem.setTotalP(calculatedPrice);

                                updates.put("listItems/" + App.encodedEmail + "/" + shop.key + "/" + shoppingList.key + "/" + selectedItem.key, selectedItem.toMap());
                                // These writes use the list's language in the path, while the
                                // catalogue was read under App.language.
                                updates.put("userItems/" + App.encodedEmail + "/" + shoppingList.getLang() + "/" + selectedItem.key
                                        + "/pTMap/" + shop.key, pTMap.get(shop.key));
                                updates.put("userItems/" + App.encodedEmail + "/" + shoppingList.getLang() + "/" + selectedItem.key
                                        + "/pMap/" + shop.key, pMap.get(shop.key));
                            }
                        }
                        rootRef.updateChildren(updates);
                        stopSelf();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

        } else {
            rootRef.child("sharedWith").child(App.encodedEmail).child(shop.key).child(shoppingList.key).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Users the list is shared with, or only the current user if it is not shared
                    final HashMap<String, UserProfile> sharedUsers = new HashMap<>();
                    // No node means the list is not shared. A new list also lands here, since its
                    // sharedWith entry is still only in the pending updates.
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot sharedUser : dataSnapshot.getChildren()) {
                            sharedUsers.put(sharedUser.getRef().getKey(), sharedUser.getValue(UserProfile.class));
                        }
                    } else {
                        sharedUsers.put(App.encodedEmail, user);
                    }

                    // Reads the items currently in the target list to count what stays there
                    // besides the copied ones.
                    rootRef.child("listItems").child(App.encodedEmail).child(shop.key).child(shoppingList.key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (dataSnapshot.exists()) {
                                for (DataSnapshot item : dataSnapshot.getChildren()) {
                                    Product product = item.getValue(Product.class);
                                    // The key is taken from the node name before the contains
                                    // check below.
                                    product.key = item.getRef().getKey();

                                    // Existing items that match a selected one by Product.equals
                                    // are skipped so they are not counted twice; the selected
                                    // items are counted below.
                                    if (!selectedItems.contains(product)) {
                                        // Example: existing items at 2.00 (bought), 3.50 and 1.25
                                        // give itemCount 3, boughtCount 1 and totalPrice 6.75. Two
                                        // copied items at 1.00 each then make "1/5" and 8.75.
                                        totalPrice = totalPrice.add(BigDecimal.valueOf(product.getTotalP()));
                                        itemCount++;

                                        if (product.isBought()) {
                                            boughtCount++;
                                        }
                                    }
                                }
                            }

                            // Same split as the offline branch: for the active shop the items keep
                            // their own prices, while any other shop needs the catalogue.
                            if (shop.key.equals(App.activeShop)) {
                                for (Product selectedItem : selectedItems) {
                                    selectedItem.setBought(false);
                                    selectedItem.setBoughtBy(null);

                                    // Bought was cleared just above, so each copied item raises
                                    // itemCount but never boughtCount.
                                    itemCount++;
                                    if (selectedItem.isBought()) {
                                        boughtCount++;
                                    }
                                    totalPrice = totalPrice.add(BigDecimal.valueOf(selectedItem.getTotalP()));
                                    updates.put("listItems/" + App.encodedEmail + "/" + shop.key + "/" + shoppingList.key + "/" + selectedItem.key, selectedItem.toMap());
                                }

                                String goodsNumberString = boughtCount + "/" + itemCount;
                                // A new list carries its counters inside the list object, which is
                                // written whole. An existing list gets only its goodsNumber and
                                // listP fields, with AppUtils.putUserListEntries adding those
                                // entries to updates for the shared users and the owner.
                                if (newList) {
                                    shoppingList.setListP(totalPrice.toString());
                                    shoppingList.setGoodsNumber(goodsNumberString);
                                    updates.put("userLists/" + App.encodedEmail + "/" + shop.key + "/" + shoppingList.key, shoppingList.toMap());
                                } else {
                                    AppUtils.putUserListEntries(sharedUsers, shop.key, shoppingList.key, shoppingList.getOwner(), updates, "goodsNumber", goodsNumberString);
                                    AppUtils.putUserListEntries(sharedUsers, shop.key, shoppingList.key, shoppingList.getOwner(), updates, "listP", totalPrice.toString());
                                }


                                rootRef.updateChildren(updates);
                                stopSelf();

                            } else {

                                // For another shop, each selected item is repriced from the user's
                                // catalogue entry for that shop, as in the offline branch.
                                DatabaseReference userItemsRef = rootRef.child("userItems").child(App.encodedEmail).child(App.language);

                                final HashMap<String, Product> itemsByKey = new HashMap<>();
                                userItemsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                                            Product item = itemSnapshot.getValue(Product.class);
                                            itemsByKey.put(itemSnapshot.getRef().getKey(), item);
                                        }

                                        for (Product selectedItem : selectedItems) {

                                            selectedItem.setBought(false);
                                            selectedItem.setBoughtBy(null);
                                            Product catalogueItem = itemsByKey.get(selectedItem.key);
                                            if (catalogueItem != null) {
                                                HashMap<String, Double> pMap = catalogueItem.getpMap();
                                                HashMap<String, Integer> pTMap = catalogueItem.getpTMap();
                                                double price;
                                                int priceType;
                                                double calculatedPrice;

                                                if (pMap == null) {
                                                    pMap = new HashMap<>();
                                                    pMap.put(shop.key, 0d);
                                                } else if (pMap.get(shop.key) == null) {
                                                    pMap.put(shop.key, 0d);
                                                }

                                                if (pTMap == null) {
                                                    pTMap = new HashMap<>();
                                                    pTMap.put(shop.key, 0);
                                                } else if (pTMap.get(shop.key) == null) {
                                                    pTMap.put(shop.key, 0);
                                                }

                                                price = pMap.get(shop.key);
                                                priceType = pTMap.get(shop.key);
                                                if (user.isTaxEnable()) {
                                                    calculatedPrice = AppUtils.calculateItemPrice(selectedItem.getCount(), price, priceType, user.getTaxRate());

                                                } else {
                                                    calculatedPrice = AppUtils.calculateItemPrice(selectedItem.getCount(), price, priceType, -1d);

                                                }
                                                selectedItem.setpType(priceType);
                                                selectedItem.setPrice(price);
                                                selectedItem.setTotalP(calculatedPrice);


                                                updates.put("listItems/" + App.encodedEmail + "/" + shop.key + "/" + shoppingList.key + "/" + selectedItem.key, selectedItem.toMap());
                                                updates.put("userItems/" + App.encodedEmail + "/" + shoppingList.getLang() + "/" + selectedItem.key
                                                        + "/pTMap/" + shop.key, pTMap.get(shop.key));
                                                updates.put("userItems/" + App.encodedEmail + "/" + shoppingList.getLang() + "/" + selectedItem.key
                                                        + "/pMap/" + shop.key, pMap.get(shop.key));

                                                // Only items found in the catalogue are counted,
                                                // matching the ones written above.
                                                itemCount++;
                                                if (selectedItem.isBought()) {
                                                    boughtCount++;
                                                }
                                                totalPrice = totalPrice.add(BigDecimal.valueOf(selectedItem.getTotalP()));
                                            }
                                        }

                                        String goodsNumberString = boughtCount + "/" + itemCount;
                                        if (newList) {
                                            shoppingList.setListP(totalPrice.toString());
                                            shoppingList.setGoodsNumber(goodsNumberString);
                                            updates.put("userLists/" + App.encodedEmail + "/" + shop.key + "/" + shoppingList.key, shoppingList.toMap());
                                        } else {
                                            AppUtils.putUserListEntries(sharedUsers, shop.key, shoppingList.key, shoppingList.getOwner(), updates, "goodsNumber", goodsNumberString);
                                            AppUtils.putUserListEntries(sharedUsers, shop.key, shoppingList.key, shoppingList.getOwner(), updates, "listP", totalPrice.toString());
                                        }
                                        // One updateChildren call applies the list entries,
                                        // counters and catalogue prices together as a single
                                        // multi-path update.
                                        rootRef.updateChildren(updates);
                                        stopSelf();
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

}
