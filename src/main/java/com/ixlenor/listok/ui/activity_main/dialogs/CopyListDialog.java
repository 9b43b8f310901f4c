/*
 * Copies a shopping list, with its items, into a shop the user picks from a spinner. onCreate
 * starts two one-shot reads: the user's shops for the current language, minus "shareShop", fill
 * the spinner, and the source list's items are kept both as a raw snapshot and as Product objects
 * carrying their keys. The Copy button makes a new list key under the chosen shop and writes
 * everything in a single multi-path update. For the same shop the items are copied as they are;
 * for another shop a third read of the user's stored products reprices each item for that shop
 * first. The dialog is retained across configuration changes with the same dismiss-message
 * handling as the add dialog.
 */
package com.ixlenor.listok.ui.activity_main.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CopyListDialog extends DialogFragment {

    /**
     * Raw snapshot of the source items, written verbatim when the target is the active shop; null
     * until the read returns.
     */
    com.google.firebase.database.DataSnapshot listItemsSnapshot;
    /**
     * Parallel to shopNames: spinner position i maps to shopSnapshots[i], which yields the Shop
     * and its key.
     */
    ArrayList<com.google.firebase.database.DataSnapshot> shopSnapshots;
    /**
     * Items with their database keys set; used only by the cross-shop copy.
     */
    ArrayList<Product> listItems;
    ArrayList<String> shopNames;

    ArrayAdapter<String> shopAdapter;

    UserList currentList;
    Query shopsQuery;
    com.google.firebase.database.DatabaseReference listItemsRef;
    com.google.firebase.database.DatabaseReference userItemsRef;
    FirebaseDatabase database;
    Spinner shopSpinner;
    String listId;

    public static CopyListDialog newInstance(UserList list, String listId) {
        CopyListDialog dialog = new CopyListDialog();
        Bundle args = new Bundle();
        args.putParcelable("SHOPPING_LIST", list);
        args.putString("LIST_ID", listId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the list and its id are saved; shops and items are reloaded by the reads started in
        // onCreate.
        outState.putParcelable("SHOPPING_LIST", currentList);
        outState.putString("LIST_ID", listId);
        super.onSaveInstanceState(outState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // As in the add dialog, the dialog closes itself when the active shop is "shareShop".
        if (App.activeShop.equals("shareShop")) dismiss();

        currentList = getArguments().getParcelable("SHOPPING_LIST");
        listId = getArguments().getString("LIST_ID");

        database = FirebaseDatabase.getInstance(App.database);

        // Shops are ordered by name, so the spinner shows them alphabetically.
        shopsQuery = database
                .getReference("userShops")
                .child(App.encodedEmail)
                .child(App.language)
                .orderByChild("shopName");

        shopsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                for (com.google.firebase.database.DataSnapshot shopSnapshot : snapshot.getChildren()) {
                    // "shareShop" is left out, so a copy can only target one of the user's own
                    // shops.
                    if (!shopSnapshot.getRef().getKey().equals("shareShop")) {
                        shopNames.add(shopSnapshot.getValue(Shop.class).getShopName());
                        shopSnapshots.add(shopSnapshot);
                    }
                }
                // The adapter is backed by shopNames, so notifying it is enough to refresh the
                // spinner.
                shopAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }
        });

        shopNames = new ArrayList<>();
        shopSnapshots = new ArrayList<>();
        shopAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_textview, shopNames);
        shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        userItemsRef = database.getReference("userItems").child(App.encodedEmail).child(App.language);
        // Items are read from the list's own shop, currentList.getShop(), which is used in place
        // of App.activeShop.
        listItemsRef = database.getReference("listItems").child(App.encodedEmail).child(currentList.getShop()).child(listId);
        listItems = new ArrayList<>();

        listItemsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                listItemsSnapshot = snapshot;
                for (com.google.firebase.database.DataSnapshot listItemSnapshot : snapshot.getChildren()){
                    Product product = listItemSnapshot.getValue(Product.class);
                    // The key is kept on each Product because the cross-shop copy uses it to find
                    // the matching stored product in userItems.
                    product.key = listItemSnapshot.getRef().getKey();
                    listItems.add(product);
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            currentList = savedInstanceState.getParcelable("SHOPPING_LIST");
            listId = savedInstanceState.getString("LIST_ID");
        }

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.dialog_copy_list, null);

        shopSpinner = (Spinner) rootView.findViewById(R.id.shopSelector);
        shopSpinner.setAdapter(shopAdapter);

        builder.setView(rootView);
        builder.setPositiveButton(getString(R.string.btn_copy_list), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Nothing is copied before the shops and the list's items have loaded.
                if (shopSpinner.getSelectedItemPosition() < 0 || listItemsSnapshot == null) return;

                // The confirmation appears as soon as the copy starts, before any write has
                // finished.
                Snackbar.make(((MainActivity)getActivity()).findViewById(R.id.fabRootLayout),
                        getString(R.string.selected_was_copied), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();

                int currentPosition = shopSpinner.getSelectedItemPosition();
                Shop selectedShop = shopSnapshots.get(currentPosition).getValue(Shop.class);
                selectedShop.key = shopSnapshots.get(currentPosition).getRef().getKey();
                UserProfile user = App.user;


                com.google.firebase.database.DatabaseReference rootRef = database.getReference();
                com.google.firebase.database.DatabaseReference listsRef = database.getReference("userLists");

                // New key under the target shop; as in AddListDialog, nothing is written until
                // updateChildren.
                String newListId = listsRef.child(App.encodedEmail).child(selectedShop.key).push().getKey();
                Map<String, Object> updateValues = new HashMap<>();

                // currentList itself is changed. Its name gets the copy label in parentheses, so
                // "Milk" becomes "Milk(copy)" with an English label; the timestamps are reset and
                // the copy starts unshared.
                currentList.setListName(currentList.getListName()+"("+getString(R.string.label_copy)+")");
                currentList.setTsCreatedToNow();
                currentList.setTimestampLastChangedToNow();
                currentList.setShared(false);

                // Same shop: the prices already belong to this shop, so the list map and the raw
                // item snapshot are written unchanged, together with the owner's sharedWith entry.
                if (selectedShop.key.equals(App.activeShop)){
                    updateValues.put("userLists/" + App.encodedEmail + "/" + selectedShop.key + "/" + newListId, currentList.toMap());
                    updateValues.put("listItems/" + App.encodedEmail + "/" + selectedShop.key + "/" + newListId, listItemsSnapshot.getValue());
                    updateValues.put("sharedWith/" + App.encodedEmail + "/" + selectedShop.key + "/" + newListId + "/" + App.encodedEmail, user.toMap());
                    rootRef.updateChildren(updateValues);
                }
                else {
                    // Another shop: the list is moved to the target shop, and its items need that
                    // shop's prices, which userItems keeps per shop key.
                    currentList.setShop(selectedShop.key);
                    updateValues.put("sharedWith/" + App.encodedEmail + "/" + selectedShop.key + "/" + newListId + "/" + App.encodedEmail, user.toMap());
                    // A one-element array lets the anonymous listener update the running total.
                    // BigDecimal keeps the sum exact: 1.1 + 2.2 gives 3.3.
                    final BigDecimal[] newListValue = {new BigDecimal(0)};
                    int listSize = listItems.size();

                    final HashMap<String, Product> userItemsForListMap = new HashMap<>();

                    // The write happens inside this callback, so a cross-shop copy stores nothing
                    // until the stored products load; if the read is cancelled, nothing is
                    // written.
                    userItemsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                            for (com.google.firebase.database.DataSnapshot storedProductSnapshot : snapshot.getChildren()){
                                Product storedProduct = storedProductSnapshot.getValue(Product.class);
                                userItemsForListMap.put(storedProductSnapshot.getRef().getKey(), storedProduct);
                            }

                            // Items with no stored product under the same key are skipped and do
                            // not appear in the new list.
                            for (int i = 0; i < listSize; i++){
                                Product listItem = listItems.get(i);
                                Product storedProduct = userItemsForListMap.get(listItem.key);

                                if (storedProduct != null){
                                    HashMap<String, Double> priceMap = storedProduct.getpMap();
                                    HashMap<String, Integer> priceTypeMap = storedProduct.getpTMap();
                                    double priceForNewList;
                                    int priceTypeForNewList;

                                    // A missing price map, or no entry for the target shop, gives
                                    // price 0 and price type 0; an item never priced in that shop
                                    // is copied at 0.
                                    if (priceMap == null) {
                                        priceMap = new HashMap<>();
                                        priceMap.put(selectedShop.key, 0D);
                                    }
                                    else if (priceMap.get(selectedShop.key) == null) {
                                        priceMap.put(selectedShop.key, 0D);
                                    }

                                    if (priceTypeMap == null) {
                                        priceTypeMap = new HashMap<>();
                                        priceTypeMap.put(selectedShop.key, 0);
                                    }
                                    else if (priceTypeMap.get(selectedShop.key) == null) {
                                        priceTypeMap.put(selectedShop.key, 0);
                                    }

                                    priceForNewList = priceMap.get(selectedShop.key);
                                    priceTypeForNewList = priceTypeMap.get(selectedShop.key);

                                    double totalPrice;

                                    // With tax off, -1.0 is passed in place of the user's rate.
                                    if (user.isTaxEnable())
                                        totalPrice = AppUtils.calculateItemPrice(listItem.getCount(), priceForNewList, priceTypeForNewList, user.getTaxRate());
                                    else totalPrice = AppUtils.calculateItemPrice(listItem.getCount(), priceForNewList, priceTypeForNewList, -1.0);

                                    listItem.setpType(priceTypeForNewList);
                                    listItem.setPrice(priceForNewList);
                                    listItem.setTotalP(totalPrice);

                                    updateValues.put("listItems" + "/" + App.encodedEmail + "/" + selectedShop.key + "/" + newListId + "/" + listItem.key, listItem.toMap());

                                    // Price and type are also written back to the stored product
                                    // under the target shop key, so the 0 defaults are recorded
                                    // there. The language segment comes from the list's own
                                    // language.
                                    updateValues.put("userItems" + "/" + App.encodedEmail + "/" + currentList.getLang() + "/" + listItem.key + "/pTMap/" + selectedShop.key, priceTypeForNewList);
                                    updateValues.put("userItems" + "/" + App.encodedEmail + "/" + currentList.getLang() + "/" + listItem.key + "/pMap/" + selectedShop.key, priceForNewList);

                                    // BigDecimal.valueOf goes through the double's decimal string,
                                    // so a total of 2.2 adds as 2.2 and not as its binary
                                    // expansion.
                                    newListValue[0] = newListValue[0].add(BigDecimal.valueOf(listItem.getTotalP()));
                                }
                            }

                            // The sum becomes the list's price string: items of 1.5 and 2.25 give
                            // "3.75". The list map is added after the loop so it carries this
                            // total.
                            currentList.setListP(String.valueOf(newListValue[0]));
                            updateValues.put("userLists/" + App.encodedEmail + "/" + selectedShop.key + "/" + newListId, currentList.toMap());

                            // Item, stored-price, sharedWith and list entries all go in one atomic
                            // multi-path update.
                            rootRef.updateChildren(updateValues);
                        }

                        @Override
                        public void onCancelled(com.google.firebase.database.DatabaseError error) {

                        }
                    });
                }
            }
        });
        // Cancel adds nothing beyond the default dismissal.
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    /**
     * Clearing the dismiss message keeps the retained dialog open when its view is destroyed on
     * rotation.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
