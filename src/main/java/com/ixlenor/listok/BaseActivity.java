/*
 * Base for the app's screens: it wires Google sign-in, Firebase auth and two live database
 * listeners to the activity lifecycle, and redirects to the login screen when the session ends.
 * onCreate builds the clients and the auth listener, onStart registers the listeners, onStop
 * removes them, and onDestroy stops the background thread. Login and account-creation screens skip
 * the auth and database parts, so firebaseAuth stays null there. Remote profile changes are copied
 * into static App fields and default preferences, and the profile is then written to a private
 * file on the background thread. Both the database write and the file save run on that single
 * serial thread.
 */
package com.ixlenor.listok;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.image_service.FriendImageLoadService;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_friends.FriendsActivity;
import com.ixlenor.listok.ui.login.CreateAccountActivity;
import com.ixlenor.listok.ui.login.LoginActivity;
import com.ixlenor.listok.ui.sharing.activity_add_friend.AddFriendActivity;
import com.ixlenor.listok.ui.sharing.activity_share_list.ShareListActivity;
import com.ixlenor.listok.ui.sharing.confirmation.FriendConfirmationDialog;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;
import com.ixlenor.listok.utils.thread.SerialHandlerThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Screens extend this class and override showAds and hideAds to react when the profile's ads flag
 * changes.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created in onCreate with auto-management, so Play services connects and disconnects it along
     * with this activity's lifecycle.
     */
    public GoogleApiClient googleApiClient;
    public String userName;
    public String userImage;
    /**
     * Default shared preferences, read for the cached name and image and rewritten with the
     * profile settings whenever the profile changes.
     */
    SharedPreferences prefs;
    public FirebaseAuth firebaseAuth;
    /**
     * Stays null on login and account-creation screens, where onStart and onStop never touch it.
     */
    protected FirebaseAuth.AuthStateListener authListener;
    /**
     * Non-null only between a successful onStart registration and onStop; the null checks in
     * onStop depend on this.
     */
    ValueEventListener userListener;
    public DatabaseReference usersRef;
    ValueEventListener friendsListener;
    /**
     * Points at userFriends/<encoded email>; it is only assigned when the friends listener is
     * registered.
     */
    DatabaseReference friendsQuery;
    /**
     * Serial worker for the database write and the profile file save, so neither runs on the UI
     * thread; it is quit in onDestroy.
     */
    SerialHandlerThread backgroundThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start the thread before any listener can post to it.
        backgroundThread = new SerialHandlerThread("thread-base-activity");
        backgroundThread.start();

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // The client id 0 and this activity as failure listener go to enableAutoManage; failures
        // reach the empty onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int i) {
                    }

                    @Override
                    public final void onConnected(Bundle bundle) {
                        // Outside the login screens, a Google connection with no encoded email in
                        // App means there is no usable session, so both providers are signed out.
                        if (!(BaseActivity.this instanceof LoginActivity) &&
                                !(BaseActivity.this instanceof CreateAccountActivity)) {
                            if (App.encodedEmail == null) signOut();
                        }
                    }
                })
                .build();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Null when no value has been stored yet.
        userName = prefs.getString("USER_NAME", null);
        userImage = prefs.getString("USER_IMAGE", null);

        // Only non-login screens watch the auth state, because the listener below sends the user
        // to the login screen.
        if (!(this instanceof LoginActivity) &&
                !(this instanceof CreateAccountActivity)) {
            authListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    // A null current user means the session ended; stored identity keys and static
                    // session state are cleared before leaving.
                    if (firebaseAuth.getCurrentUser() == null) {
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.remove("ENCODED_EMAIL");
                        ed.remove("USER_NAME");
                        ed.remove("USER_IMAGE");
                        ed.commit();

                        App.activeShop = null;
                        App.encodedEmail = null;

                        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back
                        // cannot return to a signed-in screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // False here, unlike the missing-profile case in onStart, which passes
                        // true.
                        intent.putExtra("forceLogout", false);
                        startActivity(intent);
                        finish();
                    }
                }
            };
            // Uses the Firebase app held in App.database, the same one the database listeners use
            // in onStart.
            firebaseAuth = FirebaseAuth.getInstance(App.database);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!(this instanceof LoginActivity) &&
                !(this instanceof CreateAccountActivity)) {
            // Registered first so that sign-out is still detected when the early return below
            // skips the database listeners.
            firebaseAuth.addAuthStateListener(authListener);

            // Without an encoded email there is no database path to watch; userListener and
            // friendsListener stay null, so onStop skips removing them.
            if (App.encodedEmail == null) {
                return;
            }

            FirebaseDatabase database =
                    FirebaseDatabase.getInstance(App.database);

            // Sharing and friends screens get no automatic friend-request popup.
            if (!(this instanceof ShareListActivity) &&
                    !(this instanceof AddFriendActivity) &&
                    !(this instanceof FriendsActivity)) {
                // check new friends
                friendsQuery = database
                        .getReference("userFriends")
                        .child(App.encodedEmail);

                friendsListener = friendsQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each child is one friend record; scanning stops at the first friend
                        // still waiting for access.
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            UserProfile userFriend =
                                    postSnapshot.getValue(UserProfile.class);

                            // Confirmed friends get their cached files fetched once; a
                            // StorageDirs.cacheDir/<email>/<lang> directory that already exists
                            // means the files were loaded before.
                            if (!userFriend.isWaitForAccess() && userFriend.isConfirmByFriend()) {

                                File iconsStorageDir = new File(StorageDirs.cacheDir + "/"
                                        + userFriend.getEmail(), userFriend.getLang());
                                if (!iconsStorageDir.exists()) {
                                    Intent intent = new Intent(BaseActivity.this,
                                            FriendImageLoadService.class);
                                    intent.putExtra("ENCODED_EMAIL", userFriend.getEmail());
                                    intent.putExtra("lang", userFriend.getLang());
                                    startService(intent);
                                }

                            }

                            // The tag check keeps one dialog at a time: if it is not showing, it
                            // is shown for this friend; otherwise the loop still ends, and the
                            // next data change offers the next request.
                            if (userFriend.isWaitForAccess()) {
                                Fragment fragment =
                                        getFragmentManager().findFragmentByTag("FriendAccessDialog");
                                if (fragment == null) {
                                    FriendConfirmationDialog friendAccessDialog =
                                            FriendConfirmationDialog.newInstance(userFriend);
                                    friendAccessDialog.show(getFragmentManager(),
                                            "FriendAccessDialog");
                                    // Not cancelable, so the request has to be answered in the
                                    // dialog.
                                    friendAccessDialog.setCancelable(false);
                                    return;
                                }
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
            // check new user params
            usersRef = database
                    .getReference("users")
                    .child(App.encodedEmail);

            userListener = usersRef.addValueEventListener(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
                            // A missing profile node forces a logout with forceLogout true and
                            // skips all the updates below.
                            if (userProfile == null) {
                                Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("forceLogout", true);
                                startActivity(intent);
                                finish();
                                return;
                            }

                            // Language and currency are copied together only when a language is
                            // set; currency is then assumed present, because new String needs a
                            // non-null value.
                            if (userProfile.getLang() != null) {
                                App.language = new String(userProfile.getLang());
                                App.currency = new String(userProfile.getCurrency());
                            }
                            App.user = userProfile;

                            // Persist the profile settings so they are available from preferences;
                            // tax_rate is stored as a string.
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("lang", App.user.getLang());
                            ed.putString("currency", App.user.getCurrency());
                            ed.putString("tax_rate", String.valueOf(App.user.getTaxRate()));
                            ed.putBoolean("tax_enable", App.user.isTaxEnable());
                            ed.putBoolean("showAds", App.user.isShowAds());
                            ed.commit();

                            if (App.showAds != App.user.isShowAds()) {
                                // The assignment inside the condition syncs App.showAds before
                                // branching, e.g. App false and profile true sets it true, loads
                                // the banner and calls showAds.
                                if (App.showAds = App.user.isShowAds()) {
                                    App.loadBannerAd(getApplicationContext());
                                    showAds();
                                } else {
                                    if (App.bannerAdView != null) {
                                        App.bannerAdView.destroy();
                                        App.bannerAdView = null;
                                    }
                                    hideAds();
                                }
                            }

                            // True only when the profile says false and the App flag was true,
                            // i.e. the subscription check was just switched off; showAds is then
                            // set to false remotely on the background thread.
                            if (!App.user.isChkSubscribe() &&
                                    App.checkSubscribe != App.user.isChkSubscribe()) {
                                backgroundThread.post(new Runnable() {
                                    public void run() {
                                        usersRef.child("showAds").setValue(false);
                                    }
                                });
                            }
                            // Per-user preferences file named after the encoded email.
                            SharedPreferences sp = getSharedPreferences(App.encodedEmail, MODE_PRIVATE);
                            sp.edit().putBoolean("checkSubscribe", App.user.isChkSubscribe()).apply();
                            // Updated after the comparison above so that the next profile update
                            // compares against this value.
                            App.checkSubscribe = App.user.isChkSubscribe();

                            if (App.user.isBlock()) {
                                // Firebase sign-out fires authListener, which performs the
                                // redirect to the login screen.
                                signOut();
                            }

                            // Runs after App.user is assigned, so the file gets the profile just
                            // received.
                            backgroundThread.post(new SaveUserTask());
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the onStart check, so firebaseAuth and authListener are non-null here.
        if (!(this instanceof LoginActivity) &&
                !(this instanceof CreateAccountActivity)) {
            firebaseAuth.removeAuthStateListener(authListener);
            if (friendsListener != null) friendsQuery.removeEventListener(friendsListener);
            if (userListener != null) usersRef.removeEventListener(userListener);
            // Cleared so a later onStop, or an onStart that returns early, does not remove
            // listeners twice.
            userListener = null;
            friendsListener = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quit drops any saves still queued for the thread.
        backgroundThread.quit();
        prefs = null;
        firebaseAuth = null;
        userImage = null;
        userName = null;
        authListener = null;
    }

    /**
     * On login screens firebaseAuth is null, so only the widget broadcast is sent.
     */
    protected void signOut() {
        // Firebase sign out
        if (firebaseAuth != null) {
            // Google sign out
            if (googleApiClient.isConnected()) {
                // The Google sign-out is only attempted when the client is connected; the Firebase
                // sign-out below runs regardless.
                Auth.GoogleSignInApi.signOut(googleApiClient);
            }
            firebaseAuth.signOut();
        }
        // Tells the widget that the user logged out.
        AppUtils.sendWidgetBroadcast(this, "com.ixlenor.listok.widget_dark.logout", null);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures are ignored.
    }

    /**
     * Writes App.user with Java serialization to the private file "prefUser", overwriting it each
     * time; an object that cannot be serialized raises an IOException, which is only printed.
     */
    final class SaveUserTask implements Runnable {

        public void run() {
            try {
                FileOutputStream fos = openFileOutput("prefUser", MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(App.user);
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing here; called when the profile turns ads off, after any banner view has been
     * destroyed.
     */
    public void hideAds() {
    }

    /**
     * Does nothing here; called after the banner is loaded because the profile turned ads on.
     */
    public void showAds() {
    }
}
