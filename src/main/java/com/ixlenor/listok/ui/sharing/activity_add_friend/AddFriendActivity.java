/*
 * Looks up a user by the typed e-mail and, if found, writes a pending friendship for both users
 * and asks the backend to notify the friend. A button click normalises the text and calls
 * addFriend. addFriend validates the text, reads the friend's profile once, then in the callback
 * does the database write, the push request and finish, in that order. Every failure stays on this
 * screen as an error on the email field.
 */
package com.ixlenor.listok.ui.sharing.activity_add_friend;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.Validators;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a friend request to a registered user by email. The friend's entry for this user waits
 * for access until the friend confirms (FriendsAdapter, FriendConfirmationDialog); this user's
 * entry for the friend waits for confirmByFriend.
 */
public class AddFriendActivity extends BaseActivity {

    private EditText emailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        setSupportActionBar(toolbar);
        emailInput = (EditText) findViewById(R.id.etEmail);
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming and lower-casing means the same address typed with other case or stray
                // spaces looks up the same user.
                addFriend(emailInput.getText().toString().trim().toLowerCase());
            }
        });
    }

    private void addFriend(String email) {
        if (!Validators.isValidEmail(email)) {
            emailInput.setError(String.format(getString(R.string.error_invalid_email_not_valid), email));
            return;
        }
        // The encoded form is the key under users and userFriends, and also the recipient sent to
        // the backend.
        final String friendEmail = AppUtils.encodeKey(email);
        FirebaseDatabase.getInstance(App.database).getReference("users").child(friendEmail)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        UserProfile friend = dataSnapshot.getValue(UserProfile.class);
                        // No profile under that key: nothing is written and the screen stays open
                        // so the address can be corrected.
                        if (friend == null) {
                            emailInput.setError(getString(R.string.error_email_not_found));
                            return;
                        }
                        // The friend's entry for this user is this user's own profile with
                        // waitForAccess and confirmByFriend both set to true.
                        Map<String, Object> request = App.user.toMap();
                        request.put("waitForAccess", true);
                        request.put("confirmByFriend", true);
                        Map<String, Object> update = new HashMap<>();
                        // Both directions go in one multi-path update, so they are applied
                        // together; this user's entry for the friend holds the friend's profile
                        // with no flags.
                        update.put("userFriends/" + App.encodedEmail + "/" + friendEmail, friend.toMap());
                        update.put("userFriends/" + friendEmail + "/" + App.encodedEmail, request);
                        FirebaseDatabase.getInstance(App.database).getReference().updateChildren(update);

                        RequestParams params = new RequestParams();
                        params.put("type", "newFriend");
                        // jsonEmails is a one-element JSON array of recipients, and friendEmail
                        // carries this user's key, as seen from the recipient.
                        params.put("jsonEmails", new Gson().toJson(Collections.singletonList(friendEmail)));
                        params.put("friendEmail", App.encodedEmail);
                        params.put("userName", App.user.getName());
                        params.put("photoUrl", App.user.getImageUrl());
                        // The response is discarded, so a failed push goes unnoticed while the
                        // friendship is still written.
                        new AsyncHttpClient().post(App.server("https://app.example/send_fcm.php"), params, new BlackholeHttpResponseHandler());
                        finish();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        emailInput.setError(getString(R.string.error_occurred));
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item; only home closes the screen.
        return true;
    }
}
