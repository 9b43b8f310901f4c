/*
 * Shows the signed-in user's friends in a list fed from userFriends under App.encodedEmail, with a
 * floating button that opens the add-friend screen. onCreate fixes portrait orientation and the
 * theme, then inflates the views. onStart builds the FriendsAdapter on the first start and
 * attaches it to the list. onDestroy calls cleanup on it.
 */
package com.ixlenor.listok.ui.activity_friends;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.sharing.activity_add_friend.AddFriendActivity;

public class FriendsActivity extends BaseActivity {

    private Toolbar toolbar;
    private FriendsAdapter adapter;
    private ListView friendsList;
    private FloatingActionButton addButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not use it.
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_list);
        // The keep-awake preference holds the screen on only while this window is shown.
        if (App.keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        setSupportActionBar(toolbar);

        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addFriendIntent = new Intent(FriendsActivity.this, AddFriendActivity.class);
                startActivity(addFriendIntent);
            }
        });

        friendsList = (ListView) findViewById(R.id.list_view_friends_share);
    }

    @Override
    public void onStart() {
        super.onStart();
        DatabaseReference friendsQuery = FirebaseDatabase.getInstance(App.database)
                .getReference("userFriends")
                .child(App.encodedEmail);
        // The adapter is built only once, so later starts reuse the first query even if
        // App.encodedEmail has changed; setAdapter still runs on every start.
        if (adapter == null) {
            adapter = new FriendsAdapter(this, UserProfile.class, friendsQuery);
        }
        friendsList.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // Relies on onStart having created the adapter.
        adapter.cleanup();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }
}
