/*
 * Lets the list's owner or a member share the list with friends or withdraw a share. The friend
 * list comes from the user's userFriends node through ShareListAdapter. Three listeners,
 * registered once in onStart, feed that adapter: the user's copy of the list, the map of users in
 * sharedWith, and whether a chat node exists for the list. The adapter uses these to mark who
 * already has the list and to build the updates its toggle buttons write. The floating button
 * opens AddFriendActivity, and an empty friend list shows a hint panel instead.
 */
package com.ixlenor.listok.ui.sharing.activity_share_list;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.sharing.activity_add_friend.AddFriendActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;
import com.ixlenor.listok.utils.g.ShowcaseHelper;

import java.util.HashMap;

public class ShareListActivity extends BaseActivity {

    FloatingActionButton fab;

    Toolbar toolbar;
    LinearLayout noFriendsInfo;

    private ShareListAdapter adapter;
    private DatabaseReference sharedWithRef;
    private DatabaseReference userListsRef;
    private DatabaseReference chatRef;
    private ValueEventListener sharedWithListener;
    private ValueEventListener userListsListener;
    private ValueEventListener chatListener;

    private ListView friendsView;

    private HashMap<String, UserProfile> friendsByEmail;
    private String listId;
    private UserList list;
    private String shopPath;

    ShowcaseHelper showcase;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save current list state
        outState.putString("LIST_ID", listId);
        // Read back in onCreate, so the database paths in onStart can be rebuilt after recreation.
        outState.putParcelable("SHOPPING_LIST", list);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_list);
        AppUtils.sendAnalyticsHit(getApplication(), "ShareListActivity");

        if (App.keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        setSupportActionBar(toolbar);

        noFriendsInfo = (LinearLayout) findViewById(R.id.infoNoFriends);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareListActivity.this, AddFriendActivity.class);
                startActivity(intent);
            }
        });

        // A fresh launch reads the intent; a recreated activity reads the copy saved in
        // onSaveInstanceState, which may carry listener updates.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            listId = intent.getStringExtra("LIST_ID");
            list = intent.getParcelableExtra("SHOPPING_LIST");
        } else {
            listId = savedInstanceState.getString("LIST_ID");
            list = savedInstanceState.getParcelable("SHOPPING_LIST");
        }
        // Finishing in onCreate skips onStart and goes straight to onDestroy, whose null checks
        // cover the fields that were never set.
        if (listId == null) {
            finish();
            return;
        }
        // Non-owners keep their copy in the shareShop branch, which is the same path the share
        // update writes for them.
        if (list.getOwner().equals(App.encodedEmail)) {
            shopPath = list.getShop();
        } else {
            shopPath = "shareShop";
        }

        friendsView = (ListView) findViewById(R.id.list_view_friends_share);

        showcase = new ShowcaseHelper(this, "SHL_SHOWCASE");
        // The hint about sharing is added only when the helper, keyed by SHL_SHOWCASE, reports
        // that it should be shown.
        if (showcase.shouldShow()) {
            showcase.addView(R.layout.view_custom_button, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT,
                    R.string.title_note, R.string.text_share_list, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, 12f);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseDatabase firebase = FirebaseDatabase.getInstance(App.database);
        DatabaseReference friendsRef = firebase.getReference("userFriends").child(App.encodedEmail);
        userListsRef = firebase.getReference("userLists").child(App.encodedEmail).child(shopPath).child(listId);
        // The sharedWith and chat nodes are keyed by the owner and the owner's shop, so every
        // member reads the same nodes.
        sharedWithRef = firebase.getReference("sharedWith").child(list.getOwner()).child(list.getShop()).child(listId);
        chatRef = firebase.getReference("chat").child(list.getOwner()).child(list.getShop()).child(listId);

        // The adapter survives a stop and start. Its data-change listener is reassigned on every
        // start, so it refers to this instance's hint panel.
        if (adapter == null) {
            adapter = new ShareListAdapter(this, UserProfile.class, friendsRef, listId);
        }

        friendsView.setAdapter(adapter);

        adapter.onDataChangedListener = new FirebaseListAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged(int size) {
                // A size of zero means the user has no friends to share with, so the hint replaces
                // the empty list.
                if (size == 0) {
                    noFriendsInfo.setVisibility(View.VISIBLE);
                } else {
                    noFriendsInfo.setVisibility(View.GONE);
                }
            }
        };

        // The three listeners are added only once per activity instance, and onDestroy removes
        // them.
        if (userListsListener == null) {
            userListsListener = userListsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    UserList list = dataSnapshot.getValue(UserList.class);
                    if (list != null) {
                        // Refreshing the adapter's list keeps buildShareUpdate writing the latest list data and
                        // owner.
                        ShareListActivity.this.list = list;
                        adapter.shoppingList = ShareListActivity.this.list;
                        adapter.notifyDataSetChanged();
                    } else {
                        // The copy has vanished, so the list was deleted or is no longer shared
                        // with this user. Restarting MainActivity in a new, cleared task leaves no
                        // way back to this screen.
                        Intent intent = new Intent(ShareListActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            sharedWithListener = sharedWithRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    // A new map is built on each snapshot, keyed by each child's key, and handed
                    // to the adapter. The adapter's buildShareUpdate then adds and removes entries
                    // in that same map.
                    friendsByEmail = new HashMap<>();
                    for (com.google.firebase.database.DataSnapshot user : dataSnapshot.getChildren()) {
                        friendsByEmail.put(user.getRef().getKey(), user.getValue(UserProfile.class));
                    }
                    adapter.sharedUsers = friendsByEmail;
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            chatListener = chatRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    // A chat node for the list means new shares also get a chat entry. Setting
                    // loaded lets the next bind give the toggle buttons their click handlers,
                    // which this adapter does not attach until this first answer arrives.
                    boolean isExists = dataSnapshot.exists();
                    adapter.chatEnabled = isExists;
                    adapter.loaded = true;
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Adapter cleanup also removes the per-row share listeners the adapter added.
        if (adapter != null) adapter.cleanup();
        if (userListsRef != null) userListsRef.removeEventListener(userListsListener);
        if (sharedWithRef != null) sharedWithRef.removeEventListener(sharedWithListener);
        if (chatRef != null) chatRef.removeEventListener(chatListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Only the home button finishes the activity, with no slide animation; every item is
            // reported as handled.
            finish();
        }
        return true;
    }

}
