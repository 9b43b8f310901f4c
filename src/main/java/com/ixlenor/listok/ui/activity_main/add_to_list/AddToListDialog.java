/*
 * Shows the user's shops in a spinner and the chosen shop's lists below it, so the passed items
 * can be added to one of those lists or to a new one through the footer row. Shops are read once
 * from "userShops" for the current encoded email and language, ordered by shop name. When ads are
 * shown only the first default shop is offered; otherwise every shop except "shareShop" is
 * offered. Choosing a shop loads its lists through ListsValueListener. Tapping a row runs a
 * ListSyncManager through ListSyncStarter, writes the update map it emits to the database, and
 * dismisses the dialog. The image name map is loaded in onCreate if absent and saved on dismiss.
 */
package com.ixlenor.listok.ui.activity_main.add_to_list;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.fragments.ShoppingListAdapter;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.listsync.ListSyncManager;
import com.ixlenor.listok.utils.listsync.ListSyncStarter;

import java.util.ArrayList;
import java.util.HashMap;

public final class AddToListDialog extends DialogFragment {

    /**
     * Package-private so ListsValueListener can refill lists and refresh this adapter.
     */
    ShoppingListAdapter listAdapter;
    ArrayAdapter<String> shopAdapter;
    ArrayList<UserList> lists;
    ArrayList<String> shopNames;
    ArrayList<Shop> shops;
    Spinner shopSpinner;
    Query shopsQuery;
    DatabaseReference itemsQuery;
    FirebaseDatabase database;
    private ArrayList<com.veldarix.android.sdk.core.item.AdItem> addToListItems;
    private UserProfile user;

    /**
     * The items and the user go into the fragment arguments; onCreate reads them back under the
     * same keys.
     */
    public static AddToListDialog newInstance(ArrayList<com.veldarix.android.sdk.core.item.AdItem> addToListItems, UserProfile user) {
        AddToListDialog f = new AddToListDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("addToListItems", addToListItems);
        args.putSerializable("USER",user);
        f.setArguments(args);
        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToListItems = getArguments().getParcelableArrayList("addToListItems");
        user = (UserProfile) getArguments().getSerializable("USER");
        // The image name map is a static on App, so it is loaded only when no earlier screen has
        // loaded it.
        if (App.imageNames == null) {
            App.imageNames = AppUtils.loadImageMap(getActivity(),user.getEmail(), App.language);
        }

        // retain this fragment
        setRetainInstance(true);
    }

    @Override
    public final Dialog onCreateDialog(Bundle icicle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_add_to_list_items, null);

        lists = new ArrayList<>();
        listAdapter = new ShoppingListAdapter(getActivity(), lists);

        database = FirebaseDatabase.getInstance(App.database);
        shopsQuery = database.getReference("userShops").child(App.encodedEmail).child(App.language).orderByChild("shopName");

        itemsQuery = database.getReference("userItems").child(App.encodedEmail).child(App.language);

        // A single-value read fetches the shops once and does not follow later changes.
        shopsQuery.addListenerForSingleValueEvent( new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children arrive ordered by shop name, so the break keeps only the alphabetically
                // first default shop.
                if (App.showAds) {
                    // only the first default shop
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        if (ds.getValue(Shop.class).isDefShop()) {
                            shopNames.add(ds.getValue(Shop.class).getShopName());
                            Shop s = ds.getValue(Shop.class);
                            s.key = ds.getRef().getKey();
                            shops.add(s);
                            break;
                        }
                    }
                    shopAdapter.notifyDataSetChanged();
                } else {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        if (!ds.getRef().getKey().equals("shareShop")) {
                            shopNames.add(ds.getValue(Shop.class).getShopName());
                            Shop s = ds.getValue(Shop.class);
                            s.key = ds.getRef().getKey();
                            shops.add(s);
                        }
                    }
                    shopAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // shopNames and shops are filled in step, so a spinner position is also an index into
        // shops.
        shopNames = new ArrayList<>();
        shops = new ArrayList<>();
        shopAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_textview, shopNames);
        shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        // Prepare the footer view
        View footerView = inflater.inflate(R.layout.item_lists_simple_footer, null, false);
        TextView listName = (TextView) footerView.findViewById(R.id.listName);
        listName.setText(getActivity().getString(R.string.add_to_new_list));
        // Add the footer view to the list view
        listView.addFooterView(footerView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // This needs a selected shop. Before the shops have loaded the spinner has none,
                // and the tap does nothing.
                if (shopSpinner.getSelectedItemPosition() < 0) return;
                Shop selectedShop = shops.get( shopSpinner.getSelectedItemPosition());
                // A new list gets a negative position: with 3 existing lists it is -4, or -5 when
                // the selected shop is the active shop.
                int newPosition = lists.size() * -1 -1;
                if( selectedShop.key.equals( App.activeShop)){
                    --newPosition;
                }

                // the footer item creates a new list
                boolean isNew = position == lists.size();

                HashMap<String, Object> timestamp = new HashMap<>();
                timestamp.put("timestamp", ServerValue.TIMESTAMP);
                UserList list = !isNew ? lists.get(position) : new UserList(getString(R.string.new_list_default_name),
                        selectedShop.key,selectedShop.getShopName(), App.encodedEmail,newPosition, timestamp,App.language);
                //a new list gets a new key
                if(isNew)list.key = database.getReference().child("userLists").child(selectedShop.key).push().getKey();


                // The dialog only receives an update map from onNext. It writes that map at the
                // database root in one updateChildren call, then disposes and dismisses. onError
                // shows an error toast and onComplete closes without writing anything.
                ListSyncManager syncManager = new ListSyncManager(getActivity(),isNew,addToListItems,list,  user , App.encodedEmail);
                io.reactivex.Observable.create( new ListSyncStarter(syncManager)).subscribe(new io.reactivex.observers.DisposableObserver() {
                    @Override
                    public void onNext(Object o) {
                        //save changes
                        HashMap<String,Object> updateObj = (HashMap)o;
                        database.getReference().updateChildren(updateObj);
                        // The toast is shown only while the fragment is still attached to an
                        // activity.
                        if (getActivity() != null){
                            Toast.makeText(getActivity(), getString(R.string.product_was_added), Toast.LENGTH_SHORT).show();
                        }
                        dispose();

                        dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getActivity(),getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        dispose();
                        dismiss();
                    }

                    @Override
                    public void onComplete() {
                        dispose();
                        dismiss();
                    }
                });
            }
        });

        shopSpinner = (Spinner) view.findViewById(R.id.shopSelector);
        shopSpinner.setAdapter(shopAdapter);
        shopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each shop choice starts a new single read of "userLists" under the email and the
                // shop key, ordered by "position". The listener replaces the lists already shown.
                int pos = shopSpinner.getSelectedItemPosition();
                Shop shop = shops.get(pos);
                FirebaseDatabase.getInstance(App.database).getReference("userLists").child(App.encodedEmail).child(shop.key).orderByChild("position").addListenerForSingleValueEvent(new ListsValueListener(AddToListDialog.this));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        builder.setView(view);
        // Cancel only dismisses; nothing is written.
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(final DialogInterface dialog)  {
        super.onDismiss(dialog);
        // Saves the image name map whenever the dialog closes, whether by cancel, by a completed
        // add or by an error.
        AppUtils.saveImageMap(getActivity(),user.getEmail(), App.language,App.imageNames);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // retained fragment: drop the dismiss message so the dialog is not dismissed with the view
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
