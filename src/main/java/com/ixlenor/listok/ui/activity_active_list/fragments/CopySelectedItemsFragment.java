/*
 * Lets the user copy a set of selected products from one list into another list of a chosen shop.
 * A static factory stores the list id and products as arguments, and onCreate reads them back from
 * there or from saved state. It then starts a one-time read of the user's shops for the current
 * language to fill a spinner. Picking a shop in the spinner loads that shop's lists, leaving out
 * the source list, into a ListView that ends with a footer row. Tapping a row or the footer packs
 * the shop, user, products, target list and a computed position into an Intent for
 * CopySelectedItemsService, then calls back into the host activity.
 */
package com.ixlenor.listok.ui.activity_active_list.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;

import java.io.Serializable;
import java.util.ArrayList;

public final class CopySelectedItemsFragment extends Fragment {
    /**
     * Host activity, set in onCreate and again in onCreateView; the item click calls hideFooter
     * and copySelectedItems on it.
     */
    ListActiveActivity activity;
    FirebaseDatabase database;
    Query shopsQuery;
    DatabaseReference itemsRef;

    String listId;
    /**
     * Lists of the selected shop other than the source list. The same ArrayList backs
     * listsAdapter, so clearing and refilling it and then calling notifyDataSetChanged redraws the
     * ListView. Its size also gives the footer row's position.
     */
    ArrayList<UserList> lists;
    ArrayAdapter<String> shopAdapter;
    /**
     * Shop names shown by the spinner, kept parallel to shops: each accepted shop adds one entry
     * to both in the same step, so a spinner position is also an index into shops.
     */
    ArrayList<String> shopNames;
    ArrayList<Product> selectedItems;
    ArrayList<Shop> shops;
    ShoppingListAdapter listsAdapter;

    Spinner shopSelector;


    /**
     * The keys written here must match the ones read in onCreate.
     */
    public static CopySelectedItemsFragment newInstance(String listId, ArrayList<Product> selectedItems) {
        CopySelectedItemsFragment fragment = new CopySelectedItemsFragment();
        Bundle args = new Bundle();
        args.putString("LIST_ID", listId);
        args.putParcelableArrayList("ITEMS_SELECTED", selectedItems);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves under the same keys as the arguments, so onCreate reads either source the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("LIST_ID", listId);
        outState.putParcelableArrayList("ITEMS_SELECTED", selectedItems);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its lists and adapters across configuration changes, and
        // onCreate is not called again for it, so the shop read is not repeated on rotation.
        setRetainInstance(true);
        activity = (ListActiveActivity) getActivity();

        // Without saved state the values come from newInstance's arguments; with it they come from
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            listId = getArguments().getString("LIST_ID");
            selectedItems = getArguments().getParcelableArrayList("ITEMS_SELECTED");
        } else {
            listId = savedInstanceState.getString("LIST_ID");
            selectedItems = savedInstanceState.getParcelableArrayList("ITEMS_SELECTED");

        }
        lists = new ArrayList<>();
        listsAdapter = new ShoppingListAdapter(getActivity(), lists);

        database = FirebaseDatabase.getInstance(App.database);

        // Shops are ordered by shopName, so the spinner shows them sorted by name.
        shopsQuery = database.getReference("userShops").child(App.encodedEmail).child(App.language).orderByChild("shopName");
        itemsRef = database.getReference("userItems").child(App.encodedEmail).child(App.language);

        shopsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot shops) {
                if (App.showAds) {
                    // only the default shop is offered
                    for (DataSnapshot shop : shops.getChildren()) {
                        // Stops at the first shop flagged as default, so at most one shop enters
                        // the spinner; if none is flagged, the spinner stays empty.
                        if (shop.getValue(Shop.class).isDefShop()) {

                            shopNames.add(shop.getValue(Shop.class).getShopName());
                            Shop shopEntry = shop.getValue(Shop.class);
                            // The snapshot key is copied into the entry because later code uses
                            // shop.key to compare with App.activeShop and to build the userLists
                            // path.
                            shopEntry.key = shop.getRef().getKey();
                            CopySelectedItemsFragment.this.shops.add(shopEntry);
                            break;
                        }
                    }
                    shopAdapter.notifyDataSetChanged();
                } else {
                    for (DataSnapshot shop : shops.getChildren()) {
                        // Every shop except the one stored under the key shareShop is offered.
                        if (!shop.getRef().getKey().equals("shareShop")) {

                            shopNames.add(shop.getValue(Shop.class).getShopName());
                            Shop shopEntry = shop.getValue(Shop.class);
                            shopEntry.key = shop.getRef().getKey();
                            CopySelectedItemsFragment.this.shops.add(shopEntry);

                        }
                    }
                    shopAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });

        shopNames = new ArrayList<>();
        shops = new ArrayList<>();
        // The spinner adapter reads shopNames directly, so the callback only has to add names and
        // notify it.
        shopAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.item_spinner_textview,
                shopNames);
        shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_copy_selected_items, container, false);
        // The retained fragment gets a new view with each new activity, which the clicks call.
        activity = (ListActiveActivity) getActivity();

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(listsAdapter);

        View emptyFooterView = inflater.inflate(R.layout.item_lists_simple_footer,
                null,
                false);

        // The footer is added after the list rows, so its click position equals lists.size(): with
        // 2 lists the rows are 0 and 1 and the footer is 2.
        listView.addFooterView(emptyFooterView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position can index shops because shopNames and shops are filled in
                // step.
                final Shop shop = shops.get(shopSelector.getSelectedItemPosition());
                UserProfile user = App.user;

                // The position sent to the service is minus the list count minus one, and one
                // lower when the chosen shop is the active shop: with 3 lists it is -4, or -5 for
                // the active shop.
                int inverseListSize = lists.size() * -1;
                int newPosition = inverseListSize - 1;
                if (shop.key.equals(App.activeShop)) {
                    newPosition = newPosition - 1;
                }

                // the footer row stands for a new list
                boolean isNewList = position == lists.size();
                UserList list = null;
                // For the footer, list stays null and is sent that way along with isNewList set to
                // true.
                if (!isNewList) {
                    list = lists.get(position);
                }

                Intent intent = new Intent(getActivity(), CopySelectedItemsService.class);
                intent.putExtra("activeShop", shop);
                intent.putExtra("USER", (Serializable) user);
                intent.putExtra("isNewList", isNewList);
                intent.putParcelableArrayListExtra("ITEMS_SELECTED", selectedItems);
                intent.putExtra("SHOPPING_LIST", list);
                intent.putExtra("position", newPosition);
                // The copy itself runs in CopySelectedItemsService; the fragment only sends the
                // extras.
                getActivity().startService(intent);

                activity.hideFooter(CopySelectedItemsFragment.this);
                activity.copySelectedItems();
            }
        });

        shopSelector = (Spinner) view.findViewById(R.id.shopSelector);
        shopSelector.setAdapter(shopAdapter);

        shopSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection starts a fresh one-time read of the chosen shop's lists, ordered
                // by their position child.
                int shopPosition = shopSelector.getSelectedItemPosition();
                final Shop shop = shops.get(shopPosition);
                FirebaseDatabase.getInstance(App.database)
                        .getReference("userLists")
                        .child(App.encodedEmail)
                        .child(shop.key)
                        .orderByChild("position")
                        .addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot lists) {

                                // Clearing first keeps lists of the previously selected shop from
                                // mixing with the new ones.
                                CopySelectedItemsFragment.this.lists.clear();

                                for (DataSnapshot listSnapshot : lists.getChildren()) {
                                    // The source list is skipped so items are not offered a copy
                                    // into the list they came from.
                                    if (!listSnapshot.getRef().getKey().equals(listId)) {
                                        UserList list = listSnapshot.getValue(UserList.class);
                                        // The key is kept so a chosen UserList carries its
                                        // database key into the service Intent.
                                        list.key = listSnapshot.getRef().getKey();
                                        CopySelectedItemsFragment.this.lists.add(list);
                                    }
                                }
                                listsAdapter.notifyDataSetChanged();

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        return view;
    }
}
