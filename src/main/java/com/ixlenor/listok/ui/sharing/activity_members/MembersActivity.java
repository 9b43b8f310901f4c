/*
 * Shows who a list is shared with and lets the user go on to share it further. onCreate restores
 * the list id and the list from the launching intent or from saved state. It then picks the
 * userLists branch to watch: the list's own shop for the owner, and shareShop for everyone else.
 * onStart binds a MembersAdapter to the list's sharedWith node. On the first start it also adds a
 * listener on the user's copy of the list, which refreshes the adapter's list or, once the copy is
 * gone, restarts at MainActivity in a cleared task. onDestroy detaches both.
 */
package com.ixlenor.listok.ui.sharing.activity_members;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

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
import com.ixlenor.listok.ui.sharing.activity_share_list.ShareListActivity;
import com.ixlenor.listok.utils.AppUtils;

public class MembersActivity extends BaseActivity {

    Toolbar toolbar;

    FloatingActionButton fab;

    private MembersAdapter adapter;
    private DatabaseReference listRef;
    private ValueEventListener listListener;
    private ListView friendsView;
    private String listId;
    private UserList list;
    private String shopPath;

    @Override
    public void onBackPressed() {
        // The extra finish and slide animation make the back button leave with the same
        // right-slide transition as the toolbar's home button.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        // Every item is reported as handled, including items other than home.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save current list state
        outState.putString("LIST_ID", listId);
        // Both values are read back in onCreate, so the Firebase paths in onStart can be rebuilt
        // after the activity is recreated.
        outState.putParcelable("SHOPPING_LIST", list);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);
        AppUtils.sendAnalyticsHit(getApplication(), "MembersActivity");

        if (App.keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share screen writes to the database, so it opens only while a network is
                // available; otherwise a short toast explains why nothing happened.
                if (AppUtils.isNetworkAvailable(MembersActivity.this)) {
                    Intent intent = new Intent(MembersActivity.this, ShareListActivity.class);
                    intent.putExtra("LIST_ID", listId);
                    intent.putExtra("SHOPPING_LIST", list);
                    startActivity(intent);
                } else {
                    Toast.makeText(MembersActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A fresh launch takes the list from the intent. A recreated activity takes the copy saved
        // in onSaveInstanceState, which may be newer after listener updates.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            listId = intent.getStringExtra("LIST_ID");
            list = intent.getParcelableExtra("SHOPPING_LIST");
        } else {
            listId = savedInstanceState.getString("LIST_ID");
            list = savedInstanceState.getParcelable("SHOPPING_LIST");
        }
        // Without a list id there is no path to watch. Finishing here in onCreate sends the
        // activity straight to onDestroy and skips onStart, which is why onDestroy checks its
        // fields for null.
        if (listId == null) {
            finish();
            return;
        }
        // A list the user owns is stored under its shop, while a shared list lives in the
        // recipient's shareShop branch, so this path must match where the share was written.
        if (list.getOwner().equals(App.encodedEmail)) {
            shopPath = list.getShop();
        } else {
            shopPath = "shareShop";
        }

        friendsView = (ListView) findViewById(R.id.list_view_friends_share);
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseDatabase firebase = FirebaseDatabase.getInstance(App.database);
        // Members are read from the owner's sharedWith node, which is addressed by owner and shop
        // even when the viewer is not the owner.
        DatabaseReference sharedRef = firebase.getReference("sharedWith").child(list.getOwner()).child(list.getShop()).child(listId);
        listRef = firebase.getReference("userLists").child(App.encodedEmail).child(shopPath).child(listId);

        // The adapter and the list listener are created only on the first start. Later starts
        // after onStop reuse them and just reattach the adapter.
        if (adapter == null) {
            adapter = new MembersAdapter(this, UserProfile.class, sharedRef);

            listListener = listRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    UserList list = dataSnapshot.getValue(UserList.class);
                    if (list != null) {
                        // Storing the fresh list both here and in the adapter keeps saved state
                        // and the owner tag current; notifyDataSetChanged then redraws the rows
                        // with it.
                        MembersActivity.this.list = list;
                        adapter.shoppingList = MembersActivity.this.list;
                        adapter.notifyDataSetChanged();
                    } else {
                        // A null value means the user's copy of the list was deleted or unshared.
                        // Starting a new task with cleared history keeps the user from backing
                        // into screens for a list they can no longer reach.
                        Intent intent = new Intent(MembersActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        friendsView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // Both guards cover the early finish in onCreate, after which onStart never ran.
        if (adapter != null) adapter.cleanup();
        if (listRef != null) listRef.removeEventListener(listListener);
        super.onDestroy();
    }

}
