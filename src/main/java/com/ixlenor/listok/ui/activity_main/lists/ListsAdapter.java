/*
 * Binds the user's lists from a Firebase query to drag-sortable rows and keeps two side caches for
 * the rows and their popup menu: the members each list is shared with and, in the shared-lists
 * view, each owner's profile. getView registers a Firebase listener for a path the first time a
 * row needs it and stores it in a map, so rebinding does not add another. cleanup removes all of
 * these listeners and clears the caches. drop writes new stored positions after a drag. The popup
 * menu finds its row through the position tagged on the row's more button.
 */
package com.ixlenor.listok.ui.activity_main.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mobeta.android.dslv.DragSortListView;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_main.dialogs.CopyListDialog;
import com.ixlenor.listok.ui.activity_main.dialogs.DeleteListDialog;
import com.ixlenor.listok.ui.activity_main.dialogs.RenameListDialog;
import com.ixlenor.listok.ui.activity_main.dialogs.SendListDialog;
import com.ixlenor.listok.ui.login.ErrorDialogFragment;
import com.ixlenor.listok.ui.sharing.activity_share_list.ShareListActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.ListRemover;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for the user's lists, shown in a drag-sortable ListView.
 */
public final class ListsAdapter extends FirebaseListAdapter<UserList> implements DragSortListView.DropListener {

    Activity hostActivity;
    /**
     * 0 shows the more button on each row; any other value shows the drag handle instead.
     */
    int dragMode;
    FirebaseDatabase database;
    /**
     * Maps a list id to a map of member key to UserProfile. The child listeners on
     * sharedWith/<owner>/<shop>/<listId> fill it, and the popup menu reads it to choose how a list
     * is removed.
     */
    public HashMap<String, HashMap<String, UserProfile>> sharedByList;
    /**
     * Maps an owner key to that owner's UserProfile, filled by value listeners registered in the
     * shareShop branch of getView and used for the owner's name and currency on each row.
     */
    public HashMap<String, UserProfile> ownerProfiles;

    /**
     * Listeners registered by getView, keyed by the reference they listen on; getView checks the
     * key before registering, and cleanup walks these maps to detach each listener.
     */
    private HashMap<DatabaseReference, ChildEventListener> childListeners;
    private HashMap<DatabaseReference, ValueEventListener> valueListeners;
    /**
     * Points at userLists/<email>/shareShop, where the isNew flag of a list is deleted once its
     * row is bound.
     */
    DatabaseReference sharedShopRef;


    public ListsAdapter(Activity activity, Class<UserList> modelClass, int modelLayout, Query ref) {
        super(activity, modelClass, modelLayout, ref);
        this.hostActivity = activity;
        this.database = FirebaseDatabase.getInstance(App.database);
        this.childListeners = new HashMap<>();
        this.valueListeners = new HashMap<>();
        this.sharedByList = new HashMap<>();
        this.ownerProfiles = new HashMap<>();
        this.dragMode = 0;

        sharedShopRef = FirebaseDatabase.getInstance(App.database)
                .getReference("userLists")
                .child(App.encodedEmail)
                .child("shareShop");
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ListItemHolder holder;

        if (view == null) {
            holder = new ListItemHolder();

            //Inflate layout
            view = hostActivity.getLayoutInflater().inflate(layoutResId, viewGroup, false);
            //Set ViewHolder
            holder.nameView = (TextView) view.findViewById(R.id.listName);
            holder.dateView = (TextView) view.findViewById(R.id.listDate);
            holder.itemsView = (TextView) view.findViewById(R.id.listItems);
            holder.priceView = (TextView) view.findViewById(R.id.listPrice);
            holder.dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
            holder.moreButton = (ImageView) view.findViewById(R.id.more_btn);
            // One click listener serves all rows and finds its row through the position tag set on
            // each bind.
            holder.moreButton.setOnClickListener(moreClickListener);
            holder.currency = App.currency;
            //Bind viewHolder to view
            view.setTag(holder);

        } else {
            //Get viewHolder from view
            holder = (ListItemHolder) view.getTag();
        }

        final UserList shoppingList = getItem(position);

        // A null item leaves the view as it was, without binding.
        if (shoppingList == null) {
            return view;
        }

        // a list without a name is broken and gets removed
        if (shoppingList.getListName() == null) {
            // The key comes from the raw snapshot at this position; the node under
            // userLists/<email>/<activeShop> is deleted and the row is returned without binding.
            ArrayList<DataSnapshot> snapshots = this.list.snapshots;
            final FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);
            database
                    .getReference("userLists")
                    .child(App.encodedEmail)
                    .child(App.activeShop)
                    .child(snapshots.get(position).getRef().getKey())
                    .removeValue();
            return view;
        }

        // The snapshot key of this row, used both in Firebase paths and as the key into
        // sharedByList.
        final String listId = getRef(position).getKey();

        // Writing null deletes the isNew child; this repeats on each bind while the local model
        // still carries the flag.
        if (shoppingList.getIsNew() != null) {

            sharedShopRef.child(listId).child("isNew").setValue(null);

        }

        if (dragMode == 0) {
            holder.dragHandle.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.moreButton.setVisibility(View.GONE);
        }
        // position is read back by the popup menu listener
        holder.moreButton.setTag(position);

        // tsCreated must hold a Long under "timestamp"; it is shown as a medium-style date in the
        // default locale.
        long created = (long) shoppingList.getTsCreated().get("timestamp");
        Date dateCreated = new Date(created);
        String dateCreatedText = DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateCreated);

        holder.nameView.setText(shoppingList.getListName());

        if (shoppingList.isShared()) {

            Drawable icon = ContextCompat.getDrawable(hostActivity, R.drawable.ic_shared_black_24dp);
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else {
            holder.nameView.setCompoundDrawables(null, null, null, null);
        }

        DatabaseReference haveBeenSharedWithRef = database
                .getReference("sharedWith")
                .child(shoppingList.getOwner())
                .child(shoppingList.getShop())
                .child(listId);
        // getView runs on every rebind, so a listener for this sharing path is added only when
        // none is stored for it. Added members go into sharedByList under this listId, and the
        // inner map is created on first use. Removed members are taken out of it.
        if (!childListeners.containsKey(haveBeenSharedWithRef)) {


            ChildEventListener childListener = haveBeenSharedWithRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                    if (sharedByList != null) {
                        if (sharedByList.containsKey(listId)) {
                            HashMap<String, UserProfile> members = sharedByList.get(listId);
                            members.put(dataSnapshot.getRef().getKey(), dataSnapshot.getValue(UserProfile.class));
                            sharedByList.put(listId, members);
                        } else {
                            HashMap<String, UserProfile> members = new HashMap<>();
                            members.put(dataSnapshot.getRef().getKey(), dataSnapshot.getValue(UserProfile.class));
                            sharedByList.put(listId, members);

                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    HashMap<String, UserProfile> members = sharedByList.get(listId);
                    members.remove(dataSnapshot.getRef().getKey());
                    sharedByList.put(listId, members);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                }

            });
            childListeners.put(haveBeenSharedWithRef, childListener);
        }
        // In the shared-lists view the owner's profile is needed. Its value listener caches the
        // profile and calls notifyDataSetChanged, so the rows are bound again once it arrives.
        // Until then this branch does not set the date and price views.
        if (App.activeShop != null && App.activeShop.equals("shareShop")) {
            // Getting ownerProfiles cache
            DatabaseReference databaseReference = database
                    .getReference("users")
                    .child(shoppingList.getOwner());
            if (!valueListeners.containsKey(databaseReference)) {

                ValueEventListener ownerListener = databaseReference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
                        ownerProfiles.put(dataSnapshot.getRef().getKey(), userProfile);
                        ListsAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
                valueListeners.put(databaseReference, ownerListener);
            }
            if (ownerProfiles.get(shoppingList.getOwner()) != null) {
                UserProfile userProfile = ownerProfiles.get(shoppingList.getOwner());
                String ownerName = userProfile.getName();
                // Owners currency is shown!
                holder.currency = userProfile.getCurrency();
                bindPrice(shoppingList, holder, holder.currency);
                // The date line reads as the owner's name, a slash and the creation date.
                holder.dateView.setText(ownerName + "/" + dateCreatedText);
            }
        } else {
            bindPrice(shoppingList, holder, holder.currency);
            holder.dateView.setText(String.valueOf(dateCreatedText));
        }

        // The goods number is shown as it is and split on "/". A check icon appears when both
        // parts are equal and the first is not "0": "4/4" shows it, while "0/0", "2/5" and a
        // string without a slash do not.
        if (shoppingList.getGoodsNumber() != null) {
            String goodsNumber = shoppingList.getGoodsNumber();
            holder.itemsView.setText(goodsNumber);
            String[] allNumbers = goodsNumber.split("/");
            if (allNumbers.length > 1) {
                if (allNumbers[0].equals(allNumbers[1]) && !allNumbers[0].equals("0")) {
                    Drawable doneIcon = ContextCompat.getDrawable(hostActivity, R.drawable.ic_shared_check);
                    holder.itemsView.setCompoundDrawablesWithIntrinsicBounds(doneIcon, null, null, null);
                } else {
                    holder.itemsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                holder.itemsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } else {
            holder.itemsView.setText("");
            holder.itemsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        return view;
    }

    /*
    on drag -handle listView implementation
     */

    @Override
    public void drop(final int oldIndex, final int newIndex) {

        // The dragged snapshot is moved in the adapter's local list and the view refreshed first,
        // so the new order shows before Firebase is written.
        ArrayList<DataSnapshot> snapshots = this.list.snapshots;
        DataSnapshot child = snapshots.get(oldIndex);

        snapshots.remove(oldIndex);
        snapshots.add(newIndex, child);

        notifyDataSetChanged();

        final int size = snapshots.size();
        final Map<String, Object> adjustedIndex = new HashMap<>();
        // Positions are written as negative numbers counting up: with 3 lists the new order gets
        // -3, -2 and -1, so ascending position matches the order on screen. All paths go in one
        // updateChildren call.
        int counter = size * -1;

        for (int i = 0; i < snapshots.size(); i++) {
            String listKey = snapshots.get(i).getRef().getKey();
            adjustedIndex.put("/userLists/" + App.encodedEmail + "/" + App.activeShop + "/" + listKey + "/position", counter);
            counter++;
        }

        FirebaseDatabase.getInstance(App.database).getReference().updateChildren(adjustedIndex);
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The position comes from the tag set in getView; the list id and model are looked up
            // from it at click time.
            final int position = (int) view.getTag();
            final String listId = getRef(position).getKey();
            final UserList shoppingList = getItem(position);

            //Creating the instance of PopupMenu
            PopupMenu popupMenu = new PopupMenu(hostActivity, view);

            // Lists in shareShop get the shared-list menu and all others get the regular one.
            if (App.activeShop.equals("shareShop")) {

                //Inflating the Popup using xml file
                popupMenu.inflate(R.menu.popup_lists_item_shared);

            } else {
                //Inflating the Popup using xml file
                popupMenu.inflate(R.menu.popup_lists_item);
            }

            //Registering popup with OnMenuItemClickListener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            RenameListDialog.newInstance(sharedByList.get(listId), shoppingList, listId)
                                    .show(hostActivity.getFragmentManager(), "EditList_DialogFragment");

                            popupMenu.dismiss();
                            return true;
                        case R.id.action_remove:
                            // With more than one member stored for the list, deletion goes through
                            // a confirmation dialog; with one member or none, the list is removed
                            // directly. For example, members {a, b} open DeleteListDialog, while
                            // {a} calls removeList.
                            if (sharedByList != null) {
                                if (sharedByList.get(listId) != null && sharedByList.get(listId).size() > 1) {
                                    DeleteListDialog.newInstance(sharedByList.get(listId), shoppingList, listId, position, list.snapshots)
                                            .show(hostActivity.getFragmentManager(), "DeleteListConfirmDialog");
                                } else {
                                    ListRemover.removeList(hostActivity, sharedByList.get(listId), shoppingList, listId, position, list.snapshots);
                                }
                            }
                            popupMenu.dismiss();
                            return true;
                        case R.id.action_share_list:
                            // Anonymous users get an error dialog, and without a network
                            // connection a toast is shown instead of opening ShareListActivity.
                            if (App.anonymousUser) {
                                ErrorDialogFragment.newInstance(R.string.alert_anon_login_share)
                                        .show(hostActivity.getFragmentManager(), "AlertAuth_DialogFragment");
                            } else if (AppUtils.isNetworkAvailable((Context) hostActivity)) {

                                //Create an intent for starting ShareListActivity
                                Intent intent = new Intent(hostActivity, ShareListActivity.class);
                                //Pass the list id
                                intent.putExtra("LIST_ID", listId);
                                //Pass the shoppingList object
                                intent.putExtra("SHOPPING_LIST", shoppingList);

                                //Start ShareListActivity
                                hostActivity.startActivity(intent);
                            } else {
                                Toast.makeText(hostActivity, hostActivity.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                            }

                            return true;
                        case R.id.action_send:
                            SendListDialog.newInstance(shoppingList, listId)
                                    .show(hostActivity.getFragmentManager(), "SendList_DialogFragment");
                            return true;
                        case R.id.action_copy:
                            CopyListDialog.newInstance(shoppingList, listId)
                                    .show(hostActivity.getFragmentManager(), "CopyList_DialogFragment");
                            return true;
                        case R.id.action_leave:
                            ListRemover.removeSharedList(hostActivity, sharedByList.get(listId), shoppingList, listId, position, list.snapshots);
                            return true;
                    }
                    return false;
                }
            });

            popupMenu.show();

        }
    };

    @Override
    public void cleanup() {
        // Each stored listener is detached from its reference and the caches and maps are emptied,
        // so a later getView registers listeners again instead of finding old entries.
        super.cleanup();

        for (Map.Entry<DatabaseReference, ChildEventListener> entry : childListeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : valueListeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }

        ownerProfiles.clear();
        sharedByList.clear();
        valueListeners.clear();
        childListeners.clear();
    }

    /**
     * The price string must parse as a double. A positive value is shown followed by the currency,
     * so "12.5" with "EUR" gives "12.5 EUR"; null, "0" or a negative value hides the view.
     */
    private static void bindPrice(UserList shoppingList, ListItemHolder holder, String currency) {
        if (shoppingList.getListP() != null && Double.valueOf(shoppingList.getListP()) > 0) {
            holder.priceView.setText(shoppingList.getListP() + " " + currency);
            holder.priceView.setVisibility(View.VISIBLE);
        } else {
            holder.priceView.setText("");
            holder.priceView.setVisibility(View.GONE);
        }
    }

    /**
     * Cached child views of a row plus the currency for its price. The currency starts as
     * App.currency when the row is inflated and is replaced by the owner's currency on shared
     * rows.
     */
    public static final class ListItemHolder {
        ImageView dragHandle;
        TextView nameView;
        TextView dateView;
        TextView itemsView;
        TextView priceView;
        ImageView moreButton;
        String currency;
    }
}
