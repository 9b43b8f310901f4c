/*
 * Decides at startup whether the app runs in anonymous or signed-in mode and stores the matching
 * storage path in shared preferences. It then routes the user to the intro, consent, login or main
 * screen. In anonymous mode, onStart waits for one auth callback on the default Firebase app to
 * settle the mode. Otherwise it calls checkAuthState at once. checkAuthState attaches a listener
 * on the FirebaseAuth of App.database, and onStop detaches it. Every route launches its screen
 * half a second later with NEW_TASK and CLEAR_TASK. Consent comes first whenever isEuCountry held
 * and App.consentStatus is 0.
 */
package com.ixlenor.listok.ui.activity_launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.consent.ConsentActivity;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.app_intro.IntroActivity;
import com.ixlenor.listok.ui.login.LoginActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.UserDataSync;


public class LauncherActivity extends AppCompatActivity {

    protected FirebaseAuth auth;
    protected FirebaseAuth.AuthStateListener authListener;
    SharedPreferences prefs;
    RelativeLayout rootLayout;
    ImageView logoView;
    /**
     * Replaced in onCreate by AppUtils.isEuCountry; the true default only holds until then.
     */
    boolean consentRequired = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        if (App.keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        rootLayout = (RelativeLayout) findViewById(R.id.mainLL);
        logoView = (ImageView) findViewById(R.id.logoView);
        consentRequired = AppUtils.isEuCountry(getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read once per start; a non-null value keeps anonymous mode in the callback below.
        final String authFailed = prefs.getString("AUTH_FAILED", null);
        if (App.anonymousUser) {
            auth = FirebaseAuth.getInstance();
            FirebaseAuth.AuthStateListener anonymousListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    SharedPreferences.Editor prefsEdit;
                    // onStop sets auth to null, so a callback arriving after stop does nothing.
                    if (auth == null) {
                        return;
                    }
                    // The listener removes itself, so the anonymous decision is made once per
                    // start.
                    auth.removeAuthStateListener(this);
                    prefsEdit = prefs.edit();

                    // A recorded failed login keeps the app in anonymous mode even when the current
                    // user is non-null.
                    if (firebaseAuth.getCurrentUser() != null && authFailed == null) {
                        // we have authenticated user
                        App.anonymousUser = false;
                        App.fbStoragePath = "gs://main-storage.example";
                        prefsEdit.putBoolean("anonimUser", App.anonymousUser).apply();
                        prefsEdit.putString("FB_STORAGE_PATH", App.fbStoragePath).apply();
                    } else {
                        // work as anonymous
                        App.fbStoragePath = "gs://guest-storage.example";
                        prefsEdit.putString("FB_STORAGE_PATH", App.fbStoragePath).apply();
                        // The guard keeps the named app from being initialized again on later
                        // starts. setPersistenceEnabled must come before any other use of that
                        // database instance, which is why it runs right after initialization.
                        // App.database is switched to the new app in the same line.
                        if (FirebaseApp.getApps(getApplicationContext()).size() < 2) {
                            // Register a separate Firebase app for anonymous use and switch the database to it
                            com.google.firebase.FirebaseOptions anonimDbOptions = UserDataSync.createFirebaseApp();
                            FirebaseApp.initializeApp(getApplicationContext(), anonimDbOptions, "anonimDb");
                            FirebaseDatabase.getInstance(App.database = FirebaseApp.getInstance("anonimDb")).setPersistenceEnabled(true);
                        }
                    }
                    // Called only after the mode is decided, because checkAuthState reads
                    // App.database.
                    checkAuthState();
                }
            };
            // Firebase calls an auth state listener once on registration with the current state,
            // so this decision does not wait for a sign-in change.
            auth.addAuthStateListener(anonymousListener);
        } else {
            // A non-anonymous start skips the wait, stores the signed-in storage path and routes
            // at once.
            App.fbStoragePath = "gs://main-storage.example";
            prefs.edit().putString("FB_STORAGE_PATH", App.fbStoragePath).apply();
            checkAuthState();
        }
    }

    private void checkAuthState() {
        // Route to intro, consent, login or main screen depending on the signed-in user
        auth = FirebaseAuth.getInstance(App.database);
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // A Firebase user without App.encodedEmail is routed the same as no user at all.
                if (user == null || App.encodedEmail == null) {
                    if (App.showAppIntro) {
                        Intent introIntent = new Intent(LauncherActivity.this, IntroActivity.class);
                        introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivityDelayed(introIntent);
                    } else {
                        // The login routes pass a null resumeLogin extra, so no failed login is
                        // resumed.
                        if (consentRequired && App.consentStatus == 0) {
                            Intent consentIntent = new Intent(LauncherActivity.this, ConsentActivity.class);
                            consentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            consentIntent.putExtra("nextActivity", "login");
                            consentIntent.putExtra("resumeLogin", (String) null);
                            startActivityDelayed(consentIntent);
                        } else {
                            Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            loginIntent.putExtra("resumeLogin", (String) null);
                            startActivityDelayed(loginIntent);
                        }
                    }
                } else {
                    // Only a non-anonymous Firebase user switches the app out of anonymous mode;
                    // an anonymous one leaves the stored flag unchanged.
                    if (!user.isAnonymous()) {
                        // switch to authorized mode
                        App.anonymousUser = false;
                        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor prefsEdit = userPrefs.edit();
                        prefsEdit.putBoolean("anonimUser", App.anonymousUser).apply();
                    }
                    // resume a failed login if one was recorded
                    SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Read again here instead of using the value from onStart, so a failure
                    // recorded since then is picked up.
                    String authFailed = userPrefs.getString("AUTH_FAILED", null);
                    // Example: a signed-in user in an EU country with consentStatus 0 and no
                    // AUTH_FAILED goes to ConsentActivity with nextActivity main. With AUTH_FAILED
                    // stored, the same user goes through consent with nextActivity login, and the
                    // stored value is passed as resumeLogin.
                    if (authFailed == null) {
                        if (consentRequired && App.consentStatus == 0) {
                            Intent consentIntent = new Intent(LauncherActivity.this, ConsentActivity.class);
                            consentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            consentIntent.putExtra("nextActivity", "main");
                            startActivityDelayed(consentIntent);
                        } else {
                            Intent mainIntent = new Intent(LauncherActivity.this, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivityDelayed(mainIntent);
                        }
                    } else {
                        if (consentRequired && App.consentStatus == 0) {
                            Intent consentIntent = new Intent(LauncherActivity.this, ConsentActivity.class);
                            consentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            consentIntent.putExtra("nextActivity", "login");
                            consentIntent.putExtra("resumeLogin", authFailed);
                            startActivityDelayed(consentIntent);
                        } else {
                            Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            loginIntent.putExtra("resumeLogin", authFailed);
                            startActivityDelayed(loginIntent);
                        }
                    }
                }
            }
        };
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaching here means routing only reacts while the activity is started; the next onStart
        // attaches a fresh listener.
        auth.removeAuthStateListener(authListener);
        authListener = null;
        auth = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the background and logo drawables so the destroyed views stop referencing them.
        rootLayout.setBackground(null);
        logoView.setImageDrawable(null);
        rootLayout = null;
        logoView = null;
    }

    /**
     * Starts the intent after 500 ms on a new thread. An interrupt ends the sleep early and the
     * activity still starts. Each auth callback that routes calls this again.
     */
    private void startActivityDelayed(final Intent intent) {
        new Thread() {
            @Override
            public final void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs on the worker thread after the sleep; the caller's task flags start the
                // target on a cleared task.
                LauncherActivity.this.startActivity(intent);
            }
        }.start();
    }
}
