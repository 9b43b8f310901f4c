/*
 * Binds each of the user's friends to a row with a toggle that shares the list with them or
 * withdraws the share. Each bind made after the list has arrived attaches a listener on that
 * friend's sharedWith entry. The listener sets the toggle icon and, once the activity has marked
 * the adapter loaded, a click handler that writes the matching update. buildShareUpdate turns a
 * toggle into one multi-path updateChildren call on the database root, using the list, the list id
 * and the sharedUsers map that the activity keeps current. cleanup detaches every per-row listener
 * along with the base adapter's own.
 */
package com.ixlenor.listok.ui.sharing.activity_share_list;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.ShoppingList;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ShareListAdapter extends FirebaseListAdapter {

    /**
     * Holds one share listener per sharedWith ref, so cleanup can detach them all.
     */
    private HashMap<DatabaseReference, ValueEventListener> listeners;
    /**
     * Users the list is shared with, keyed by encoded email. The map is supplied by
     * ShareListActivity and changed in place by buildShareUpdate.
     */
    HashMap<String, UserProfile> sharedUsers;
    UserList shoppingList;
    String listId;
    DatabaseReference rootRef;
    /**
     * loaded stays false until the chat listener first answers; chatEnabled says whether new
     * shares also get a chat entry.
     */
    boolean loaded;
    boolean chatEnabled;

    private int itemBackground;
    private int lastItemMargin;
    private int itemMargin;

    @Override
    public final void bindView(final View view, final Object model, final int position) {
        final UserProfile user = (UserProfile) model;
        LinearLayout mainLL = (LinearLayout) view.findViewById(R.id.mainLL);
        TextView tvFriendname = (TextView) view.findViewById(R.id.user_name_tv);
        TextView tvEmail = (TextView) view.findViewById(R.id.user_email_tv);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_user_image);

        tvFriendname.setText(user.getName());
        tvEmail.setText(AppUtils.decodeKey(user.getEmail()));

        final ImageButton button = (ImageButton) view.findViewById(R.id.button_toggle_share);
        // The owner can't share with themselves, so their row shows the owner tag and no toggle.
        // Before the list arrives, the toggle keeps whatever visibility the view already had.
        if (shoppingList != null) {
            if (user.getEmail().equals(shoppingList.getOwner())) {
                tvFriendname.setText(user.getName() + "(" + activity.getString(R.string.list_owner) + ")");
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }

        if (user.getImageUrl() == null || user.getImageUrl().equals("")) {
            imageView.setImageResource(R.drawable.ic_person_white_24dp);
        } else {
            Glide.with(activity).load(user.getImageUrl()).override(100, 100).into(imageView);
        }

        // add background to list item
        mainLL.setBackgroundResource(itemBackground);

        // A friend who has not confirmed the friendship can't be shared with: their row turns
        // grey, has no toggle and shows a waiting note in place of the email.
        if (!user.isConfirmByFriend()) {
            mainLL.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey));
            button.setVisibility(View.GONE);
            tvEmail.setText(activity.getString(R.string.wait_for_confirm));
        }

        if (shoppingList != null) {

            final DatabaseReference ref = FirebaseDatabase.getInstance(App.database)
                    .getReference("sharedWith")
                    .child(shoppingList.getOwner()).child(shoppingList.getShop())
                    .child(listId)
                    .child(user.getEmail());

            final ValueEventListener shareListener = ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An existing entry means the friend already has the list, so a tap withdraws
                    // it; otherwise a tap shares it. The handler reads chatEnabled at click time,
                    // not at bind time.
                    if (dataSnapshot.getValue(UserProfile.class) != null) {
                        button.setImageResource(R.drawable.ic_shared_check);
                        // While loaded is false this bind attaches no handler. Handlers come with
                        // a later bind, after the chat listener has run and called
                        // notifyDataSetChanged.
                        if (loaded) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    HashMap<String, Object> updateMap = buildShareUpdate(chatEnabled, Boolean.FALSE, user);
                                    rootRef.updateChildren(updateMap);
                                }
                            });
                        }
                    } else {
                        button.setImageResource(R.drawable.icon_add_friend);
                        if (loaded) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    HashMap<String, Object> updateMap = buildShareUpdate(chatEnabled, Boolean.TRUE, user);
                                    rootRef.updateChildren(updateMap);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Each bind attaches a new callback. The one stored earlier for the same ref is removed
            // from ref before being replaced, so listeners holds one callback per ref for cleanup.
            if (listeners.containsKey(ref)) {
                ref.removeEventListener(listeners.get(ref));
            }
            listeners.put(ref, shareListener);
        }

        // add margins for first and last item
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLL.getLayoutParams();
        // Uses the same scheme as the member list. At a density of 2.0, the ends get 4 px outer
        // margins, the last row a 10 px bottom, and rows are separated by 1 px.
        if (position == 0 && position == getCount() - 1) {
            params.setMargins(itemMargin, itemMargin, itemMargin, lastItemMargin);
        } else if (position == 0) {
            params.setMargins(itemMargin, itemMargin, itemMargin, 1);
        } else if (position == getCount() - 1) {
            params.setMargins(itemMargin, 0, itemMargin, lastItemMargin);
        } else {
            params.setMargins(itemMargin, 0, itemMargin, 1);
        }

        mainLL.setLayoutParams(params);
    }

    // Builds the database updates that share the list with the user or remove the share
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> buildShareUpdate(boolean withChat, Boolean share, UserProfile user) {
        HashMap<String, Object> updateMap = new HashMap<>();
        String email = user.getEmail();
        String lang = user.getLang();
        // For a share, the friend is added to sharedUsers first, so putUserListEntries receives a
        // map that includes them. It also receives the list values, stamped as new, shared and
        // just changed.
        if (share) {
            sharedUsers.put(email, user);
            shoppingList.setTimestampLastChangedToNow();
            shoppingList.setIsNew("1");
            shoppingList.setShared(true);
            Map<String, Object> listValues = shoppingList.toMap();
            Map<String, Object> userMapTree = user.toMap();
            // This entry is what the per-row listeners and the sharedWith listener in
            // ShareListActivity see to mark the friend as sharing.
            updateMap.put("sharedWith/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId + "/" + email, userMapTree);
            AppUtils.putUserListEntries(sharedUsers, shoppingList.getShop(), listId, shoppingList.getOwner(), updateMap, "", listValues);
            Shop shopItem;
            // Add shared shop to friend
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                shopItem = new Shop(AppUtils.getLocalizedShopName(activity, new Locale(lang)), 9999);
            } else {
                shopItem = new Shop(activity.getString(R.string.shared_shop_name), 9999);
            }
            // The shop is written under the friend's own language code, not the list's.
            updateMap.put("userShops/" + email + "/" + lang + "/shareShop", shopItem.toMap());
            if (withChat) {
                ShoppingList chatItem = new ShoppingList(listId,
                        shoppingList.getListName(),
                        activity.getString(R.string.shared_shop_name),
                        shoppingList.getOwner(),
                        shoppingList.getShop());
                // The chat path uses the list's language, not the friend's. The removal branch
                // deletes the same path, so both branches must keep shoppingList.getLang().
                updateMap.put("userChats/" + email + "/" + shoppingList.getLang() + "/" + listId, chatItem.toMap());
            }
        } else {
            // Delete shared item
            updateMap.put("sharedWith/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId + "/" + email, null);
            // Null values in updateChildren delete those paths, so the friend's sharedWith entry,
            // their shareShop copy and their chat entry are removed in the same write.
            updateMap.put("userLists/" + email + "/shareShop/" + listId, null);
            updateMap.put("userChats/" + email + "/" + shoppingList.getLang() + "/" + listId, null);
            sharedUsers.remove(email);
            // Once fewer than two users remain, the shared flag is dropped from the owner's copy;
            // for example, removing one of two users leaves one and clears the flag.
            if (sharedUsers.size() < 2) {
                updateMap.put("userLists/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId + "/shared", null);
            }
            // Update shared users timestamp
            AppUtils.putUserListTimestamp(sharedUsers, shoppingList.getShop(), listId, shoppingList.getOwner(), updateMap);
        }
        // The caller sends the whole map in a single updateChildren on the root, so all paths
        // change together.
        return updateMap;
    }

    public ShareListAdapter(Activity activityIn, Class<UserProfile> modelClass, Query ref, String listIdIn) {
        super(activityIn, modelClass, R.layout.item_friend_shared, ref);
        this.activity = activityIn;
        this.listId = listIdIn;
        this.rootRef = FirebaseDatabase.getInstance(App.database).getReference();
        this.listeners = new HashMap<>();
        this.loaded = false;
        // Until the chat listener answers, shares are assumed to include a chat entry, although
        // click handlers are not attached before then.
        this.chatEnabled = true;

        // The row background comes from the list_item_color attribute of AppTheme, or -1 if the
        // attribute is missing. The TypedArray must be recycled after use.
        TypedArray ta = activity.obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.list_item_color});
        itemBackground = ta.getResourceId(0, -1);
        ta.recycle();

        final float d = activity.getResources().getDisplayMetrics().density;
        lastItemMargin = (int) (5 * d);
        itemMargin = (int) (2 * d);
    }

    @Override
    public final void cleanup() {
        super.cleanup();
        // Each ref holds only the last listener attached for it, since bindView removes the
        // earlier one before storing a new one.
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : listeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
    }

}
