/*
 * Login screen that signs a user in as an anonymous guest, with email and password, or with a
 * Google account through Firebase Auth, then prepares that account's data and opens MainActivity.
 * Apart from guest-data migration and a returning guest whose userShops node exists, each sign-in
 * ends in ensureShopAndUpload. It picks the active shop, or creates one and writes the profile and
 * the starter data from bundled assets in one uploadLocalData update. loadUserData then reads five
 * data nodes, and openMainActivity saves the storage path, active shop and auth state before
 * starting MainActivity in a fresh task. State is shared through static fields of App and of this
 * class, and the static helpers take the calling Activity as a parameter.
 */
package com.ixlenor.listok.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.UserDataSync;
import com.ixlenor.listok.utils.Validators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LoginActivity extends BaseActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * FirebaseAuth of the App.database FirebaseApp that holds the anonymous guest user. This class
     * assigns it only in onCreate when App.anonymousUser is true, so the code tests it for null
     * before use. Being static, a value set by an earlier instance is still seen here.
     */
    protected static FirebaseAuth noAuthAuth;
    /**
     * FirebaseAuth of the default FirebaseApp, used for email and Google accounts; reassigned on
     * every onCreate.
     */
    protected static FirebaseAuth defaultAuth;
    /**
     * Only one of these two listeners is created per onCreate, chosen by App.anonymousUser; the
     * other stays null.
     */
    protected FirebaseAuth.AuthStateListener noAuthListener;
    protected FirebaseAuth.AuthStateListener defaultAuthListener;

    Button anonymousButton;
    Button signInButton;
    Button googleButton;

    TextView registerText;
    TextView remindText;

    private EditText emailField;
    private EditText passwordField;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    LinearLayout loginLayout;

    /**
     * Static so that ensureShopAndUpload, uploadLocalData and loadUserData, which have no
     * instance, can dismiss it. Each onCreate replaces it with a dialog bound to the new activity.
     */
    static ProgressDialog progressDialog;

    /**
     * One editor from the default preferences is reused for every write, and each put is followed
     * by its own apply.
     */
    private SharedPreferences defaultPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Database the activity reads from. It starts on the App.database app and is switched to the
     * default instance during Google sign-in, then set back on some paths.
     */
    FirebaseDatabase database;

    /**
     * Completion flags for the five single-value reads in loadUserData. MainActivity opens only
     * from the callback that finds all five true, that is, the read that finishes last.
     */
    static boolean categoriesLoaded;
    static boolean itemsLoaded;
    static boolean unitsLoaded;
    static boolean currencyLoaded;
    static boolean imagesLoaded;

    /**
     * With a guest auth object and an active shop, Back re-runs the guest sign-in instead of
     * leaving the screen; in every other case the default back behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if ((noAuthAuth != null && App.activeShop != null)) {
            signInAnonymously();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are applied before super.onCreate and setContentView so that the
        // layout inflates with the chosen theme style.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppUtils.sendAnalyticsHit(getApplication(), "LoginActivity");

        // Keeps the screen on while this activity is visible when the App.keepAwake setting is on.
        if (App.keepAwake) {
            getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //** INIT
        anonymousButton = (Button) findViewById(R.id.signInAnonim);
        signInButton = (Button) findViewById(R.id.signInBtn);
        googleButton = (Button) findViewById(R.id.login_with_google);
        registerText = (TextView) findViewById(R.id.btnReg);
        remindText = (TextView) findViewById(R.id.btnRemind);

        anonymousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signInAnonymously();
            }
        });
        googleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signInWithGoogle();
            }
        });
        // Goes through startEmailSignIn, which runs the Play services check and records the method
        // in AUTH_FAILED. The password field's Done action calls signInWithEmail directly and
        // skips both.
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startEmailSignIn();
            }
        });
        registerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Google Play services must be available, otherwise show the resolution dialog
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
                if (status != ConnectionResult.SUCCESS) {
                    GoogleApiAvailability.getInstance().getErrorDialog(LoginActivity.this, status, 0, null).show();
                    return;
                }
                startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
            }
        });
        // Password reminder opens as a dialog fragment over this screen, so no activity change
        // happens.
        remindText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ResetPasswordDialogFragment dialogFragment = ResetPasswordDialogFragment.newInstance();
                dialogFragment.show(getFragmentManager(), "Remind_DialogFragment");
            }
        });

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = defaultPrefs.edit();

        // App.database holds a FirebaseApp, not a database, so this picks the database of
        // whichever app is current. completeLogin and the Google path can later switch
        // App.database to the default app.
        database = FirebaseDatabase.getInstance(App.database);


        // **FirebaseAuth
        defaultAuth = FirebaseAuth.getInstance();

        // Guests register on noAuthAuth and everyone else on defaultAuth. Firebase calls an
        // AuthStateListener once right after it is registered, so a launch with forceLogout true
        // signs out immediately, while a launch without the extra leaves the current user signed
        // in.
        if (App.anonymousUser) {
            // Acts only when the activity was started with forceLogout true and a noAuthAuth user is
            // set. It then removes the stored identity keys, clears the active shop and encoded
            // email, and signs out of both auth objects.
            noAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    // The extra is read from the activity's intent on every callback. After the
                    // sign-outs below the listener fires again, but getCurrentUser is then null,
                    // so the cleanup does not repeat.
                    boolean b = getIntent().getBooleanExtra("forceLogout", false);
                    if (b && noAuthAuth.getCurrentUser() != null) {
                        if (googleApiClient.isConnected()) {
                            Auth.GoogleSignInApi.signOut(googleApiClient);
                        }
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.remove("ENCODED_EMAIL");
                        editor.remove("USER_NAME");
                        editor.remove("USER_IMAGE");
                        editor.apply();
                        App.activeShop = null;
                        App.encodedEmail = null;
                        defaultAuth.signOut();
                        noAuthAuth.signOut();
                    }
                }
            };

            // Created after the listener object so that the first callback, fired on registration,
            // already sees noAuthAuth assigned.
            noAuthAuth = FirebaseAuth.getInstance(App.database);
            noAuthAuth.addAuthStateListener(noAuthListener);

        } else {
            // Same cleanup as the guest listener, keyed on defaultAuth having a user.
            defaultAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    boolean b = getIntent().getBooleanExtra("forceLogout", false);
                    if (b && defaultAuth.getCurrentUser() != null) {
                        if (googleApiClient.isConnected()) {
                            Auth.GoogleSignInApi.signOut(googleApiClient);
                        }
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.remove("ENCODED_EMAIL");
                        editor.remove("USER_NAME");
                        editor.remove("USER_IMAGE");
                        editor.apply();
                        App.activeShop = null;
                        App.encodedEmail = null;
                        defaultAuth.signOut();

                        // On this branch noAuthAuth is not assigned, so it is non-null only when
                        // an earlier guest launch set the static field.
                        if (noAuthAuth != null) {
                            noAuthAuth.signOut();
                        }
                    }
                }
            };

            defaultAuth.addAuthStateListener(defaultAuthListener);
        }

        //SIGN IN

        loginLayout = (LinearLayout) findViewById(R.id.linear_layout_login_activity);
        //Text Input Layouts

        emailLayout = (TextInputLayout) findViewById(R.id.til_email);
        passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
        //EditTexts

        emailField = (EditText) findViewById(R.id.edit_text_email);
        passwordField = (EditText) findViewById(R.id.edit_text_password);

        // Not cancelable, so only code can close it. The sign-in callbacks dismiss it on their
        // failure and success paths.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.progress_dialog_loading));
        progressDialog.setMessage(getString(R.string.progress_dialog_authenticating_with_google));
        progressDialog.setCancelable(false);

        // Runs on the IME Done action or on any key-down event passed to the field, because &&
        // binds tighter than ||. Returning true consumes the event in both cases.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN) {
                    signInWithEmail();
                }
                return true;
            }
        });


        // The values match those written to AUTH_FAILED. Each case resumes only if the matching
        // auth object still has a user, and otherwise leaves the form on screen.
        String resumeLogin = getIntent().getStringExtra("resumeLogin");
        if (resumeLogin != null) {
            switch (resumeLogin) {
                case "ANONIM_AUTH":
                    // App.anonymousUser is tested first because noAuthAuth is assigned only on the
                    // guest branch above, so the short circuit keeps a null noAuthAuth from being
                    // dereferenced.
                    if (App.anonymousUser && noAuthAuth.getCurrentUser() != null) {
                        signInAnonymously();
                        return;
                    }
                    break;
                case "EMAIL_AUTH":
                    if (defaultAuth.getCurrentUser() != null) {
                        // Resumes with no profile, so completeLogin builds a default one. That
                        // profile is written only if ensureShopAndUpload has to create the shop,
                        // because otherwise it goes straight to loadUserData.
                        App.encodedEmail = AppUtils.encodeKey(defaultAuth.getCurrentUser().getEmail());
                        completeLogin(null, App.encodedEmail);
                        return;
                    }
                    break;
                case "GOOGLE_AUTH":
                    // Resuming a Google sign-in relaunches the account picker; the rest runs
                    // through onActivityResult as for a fresh attempt.
                    if (defaultAuth.getCurrentUser() != null) {
                        signInWithGoogle();
                    }
                    break;

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guest button is offered only when the app runs in anonymous mode, which is also the
        // only mode that creates noAuthAuth.
        if (App.anonymousUser) {
            anonymousButton.setVisibility(View.VISIBLE);
        } else {
            anonymousButton.setVisibility(View.GONE);
        }

        // SIGNUP_EMAIL prefills the form once. Writing null with putString removes the key, so the
        // next resume does not prefill again until a sign-up or a successful email sign-in stores
        // it.
        String email = defaultPrefs.getString("SIGNUP_EMAIL", null);
        if (email != null) {
            emailField.setText(email);
            prefsEditor.putString("SIGNUP_EMAIL", null).apply();
        }
    }

    /**
     * Dismissing the dialog keeps its window from outliving the activity. Both listeners are
     * detached from the static auth objects, which would otherwise keep a reference to this
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (noAuthAuth != null) {
            noAuthAuth.removeAuthStateListener(noAuthListener);
        }
        if (defaultAuth != null) {
            defaultAuth.removeAuthStateListener(defaultAuthListener);
        }
    }

    void signInWithGoogle() {

        // Same Play services gate as the other entry points. When it fails, the resolution dialog
        // is shown and nothing else happens.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0, null).show();
            return;
        }

        // Request code 1 is the value onActivityResult matches. The progress dialog stays up while
        // the picker runs and is closed by onActivityResult or by the callbacks it starts.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 1);
        progressDialog.show();
    }

    /**
     * Anonymous sign-in. Callers reach it only with App.anonymousUser true or noAuthAuth already
     * checked, so noAuthAuth is non-null here. If noAuthAuth has a user and a userShops node exists,
     * the main screen opens directly. Otherwise a default anonymous profile, shop and starter data
     * are created.
     */
    public void signInAnonymously() {
        // Play services gate. When it fails, neither the progress dialog nor the AUTH_FAILED entry
        // is touched.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0, null).show();
            return;
        }
        progressDialog.show();

        // openMainActivity removes this entry, so the value stays set only when the guest sign-in
        // does not reach the main screen.
        prefsEditor.putString("AUTH_FAILED", "ANONIM_AUTH").apply();
        final FirebaseUser user = noAuthAuth.getCurrentUser();
        if (user != null) {

            // An anonymous account has no email, so the uid serves as the account key in
            // App.encodedEmail, in database paths and as the per-account preferences file name.
            App.encodedEmail = user.getUid();

            // A shop in any language counts here, whereas ensureShopAndUpload looks only under the
            // current App.language. A returning guest with data therefore skips the upload and
            // opens the main screen directly.
            database.getReference("userShops").child(App.encodedEmail).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                progressDialog.dismiss();
                                openMainActivity(LoginActivity.this);
                                return;
                            }
                            App.encodedEmail = user.getUid();
                            // A new guest gets ads on, the subscription check on, categories
                            // disabled and the name "noname". Tax is off with a 0.0 rate and
                            // App.currency is used, the same defaults as a new Google user.
                            App.showAds = true;
                            final HashMap<String, Object> childUpdates = new HashMap<>();
                            AppUtils.trackUser(AppUtils.decodeKey(App.encodedEmail), "noname");

                            prefsEditor.putString("ENCODED_EMAIL", App.encodedEmail).apply();
                            prefsEditor.putString("USER_NAME", "noname").apply();
                            prefsEditor.putBoolean("showAds", App.showAds).apply();

                            // The per-account preferences file is named by the account key, here
                            // the uid, so each account keeps its own checkSubscribe and activeShop
                            // values.
                            SharedPreferences encodedEmailPrefs = getSharedPreferences(App.encodedEmail, Context.MODE_PRIVATE);
                            encodedEmailPrefs.edit().putBoolean("checkSubscribe", true).apply();
                            App.checkSubscribe = true;

                            UserProfile userProfile = new UserProfile("noname", App.encodedEmail, App.language, false, 0.0, App.currency);
                            userProfile.setShowAds(App.showAds);
                            userProfile.setChkSubscribe(App.checkSubscribe);
                            userProfile.setCatsDisable(true);
                            Map<String, Object> postValues = userProfile.toMap();

                            // The profile rides in childUpdates so that it is written in the same
                            // multi-path update as the new shop and the starter data. If
                            // App.activeShop is already set, ensureShopAndUpload goes straight to
                            // loadUserData and these entries are not written.
                            childUpdates.put("/users/" + App.encodedEmail, postValues);
                            ensureShopAndUpload(LoginActivity.this, false, childUpdates);
                        }


                        // A cancelled read only closes the dialog, leaving the user on the login
                        // form.
                        @Override
                        public void onCancelled(@NonNull com.google.firebase.database.DatabaseError databaseError) {
                            progressDialog.dismiss();
                        }
                    }

            );


        } else {
            // No guest user exists yet, so Firebase creates a new anonymous user. The success
            // callback then repeats the new-guest setup from the branch above for that user's uid.
            noAuthAuth.signInAnonymously().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    final FirebaseUser user = noAuthAuth.getCurrentUser();
                    App.encodedEmail = user.getUid();
                    App.showAds = true;
                    final HashMap<String, Object> childUpdates = new HashMap<>();
                    AppUtils.trackUser(AppUtils.decodeKey(App.encodedEmail), "noname");

                    prefsEditor.putString("ENCODED_EMAIL", App.encodedEmail).apply();
                    prefsEditor.putString("USER_NAME", "noname").apply();
                    prefsEditor.putBoolean("showAds", App.showAds).apply();

                    SharedPreferences encodedEmailPrefs = getSharedPreferences(App.encodedEmail, Context.MODE_PRIVATE);
                    encodedEmailPrefs.edit().putBoolean("checkSubscribe", true).apply();
                    App.checkSubscribe = true;
                    String userName = "noname";

                    UserProfile userProfile = new UserProfile(userName, App.encodedEmail, App.language, false, 0.0, App.currency);
                    userProfile.setShowAds(App.showAds);
                    userProfile.setChkSubscribe(App.checkSubscribe);
                    userProfile.setCatsDisable(true);
                    Map<String, Object> postValues = userProfile.toMap();

                    childUpdates.put("/users/" + App.encodedEmail, postValues);
                    ensureShopAndUpload(LoginActivity.this, false, childUpdates);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Records EMAIL_AUTH before validating, so the entry is set even when the form check stops the
     * attempt.
     */
    public void startEmailSignIn() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0, null).show();
            return;
        }

        prefsEditor.putString("AUTH_FAILED", "EMAIL_AUTH").apply();
        signInWithEmail();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google picker result is handled here. result.isSuccess is false when the user
        // cancels the picker or the sign-in fails.
        if (requestCode == 1) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // AUTH_FAILED is set to GOOGLE_AUTH only once the picker returns an account.
                prefsEditor.putString("AUTH_FAILED", "GOOGLE_AUTH").apply();
                final GoogleSignInAccount account = result.getSignInAccount();
                if (account == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The users lookup uses the default database, not App.database. Existing Google users are
                // recognised by a UserProfile at users/<encoded email>.
                database = FirebaseDatabase.getInstance();
                // encodeKey turns the address into a database key. The same encoded value becomes
                // App.encodedEmail, names the per-account preferences file and forms the users/,
                // userShops/ and data paths.
                DatabaseReference userRef = database.getReference("users").child(AppUtils.encodeKey(account.getEmail()));
                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        // getValue returns null when no node exists at the path, so a null profile
                        // marks a new Google user.
                        UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);

                        // Declared final so the nested sign-in callbacks can capture them.
                        // Existing users keep their stored tax, currency, ads, subscription and
                        // category settings when the profile is rewritten later.
                        final boolean isNewUser;
                        final boolean taxEnable;
                        final double taxRate;
                        final String currency;
                        final boolean showAds;
                        final boolean chkSubscribe;
                        final boolean catsDisable;

                        if (userProfile != null) {
                            taxEnable = userProfile.isTaxEnable();
                            taxRate = userProfile.getTaxRate();
                            currency = userProfile.getCurrency();
                            showAds = userProfile.isShowAds();
                            chkSubscribe = userProfile.isChkSubscribe();
                            catsDisable = userProfile.isCatsDisable();
                            isNewUser = false;

                        } else {
                            // A new Google user starts with no tax, a 0.0 rate, App.currency, ads
                            // on, the subscription check on and categories disabled.
                            taxEnable = false;
                            taxRate = 0.0;
                            currency = App.currency;
                            showAds = true;
                            chkSubscribe = true;
                            catsDisable = true;
                            isNewUser = true;
                        }

                        // signs in to Firebase with the Google ID token
                        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                        // When the credential sign-in fails, both this failure listener and the
                        // completion listener run. The user therefore also gets the generic Google
                        // error toast from the completion branch.
                        defaultAuth.signInWithCredential(credential)
                                .addOnFailureListener(LoginActivity.this, new com.google.android.gms.tasks.OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        progressDialog.dismiss();
                                        signOut();
                                        if (e instanceof FirebaseAuthException) {
                                            String errorCode = ((FirebaseAuthException) e).getErrorCode();
                                            // Only a disabled account gets its own message; any
                                            // other error code just closes the dialog and signs
                                            // out.
                                            if (errorCode.equals("ERROR_USER_DISABLED")) {
                                                Snackbar.make(loginLayout, R.string.error_user_disabled, Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                })
                                .addOnCompleteListener(LoginActivity.this, new com.google.android.gms.tasks.OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull com.google.android.gms.tasks.Task<AuthResult> task) {

                                        final String encodedEmail;
                                        if (task.isSuccessful()) {
                                            // A current user in noAuthAuth means a guest is signed
                                            // in whose data must be merged into this account or
                                            // dropped. noAuthAuth is null when the app is not in
                                            // guest mode.
                                            final FirebaseUser user = noAuthAuth != null ? noAuthAuth.getCurrentUser() : null;
                                            if (user == null) {

                                                // With no guest, App.database and this activity's
                                                // database move to the default app and the main
                                                // storage path is chosen before the profile is
                                                // written.
                                                App.database = com.google.firebase.FirebaseApp.getInstance();
                                                database = FirebaseDatabase.getInstance(App.database);
                                                App.fbStoragePath = "gs://main-storage.example";

                                                completeGoogleLogin(account, taxEnable, taxRate, currency, showAds, chkSubscribe, catsDisable);
                                                return;
                                            }

                                            // For a new Google user the guest's data is moved
                                            // under the Google account using the guest uid, the
                                            // encoded email, the display name and the photo URL.
                                            // Success signs the guest out and opens the main
                                            // screen directly, without ensureShopAndUpload.
                                            if (isNewUser) {
                                                encodedEmail = AppUtils.encodeKey(account.getEmail());
                                                String uri = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;
                                                UserDataSync upd = new UserDataSync(getApplicationContext(), user.getUid(), encodedEmail, account.getDisplayName(), uri);
                                                upd.resultListener = new UserDataSync.ResultListener() {
                                                    @Override
                                                    public void onResult(boolean success, String errorMessage) {
                                                        if (!success) {
                                                            // A failed migration signs out of Firebase and
                                                            // Google so that the next attempt starts over with
                                                            // the picker.
                                                            defaultAuth.signOut();
                                                            Auth.GoogleSignInApi.signOut(googleApiClient);

                                                            // Switches back to the App.database instance that
                                                            // the users lookup moved away from.
                                                            database = FirebaseDatabase.getInstance(App.database);


                                                            progressDialog.dismiss();
                                                            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            noAuthAuth.signOut();

                                                            progressDialog.dismiss();
                                                            openMainActivity(LoginActivity.this);
                                                        }
                                                    }
                                                };
                                                upd.migrateAnonymousData();
                                            } else {
                                                // For an existing Google account the guest's data is
                                                // deleted rather than merged. On success the
                                                // account's stored profile is rewritten by
                                                // completeGoogleLogin.
                                                UserDataSync upd = new UserDataSync(getApplicationContext(), user.getUid());
                                                upd.resultListener = new UserDataSync.ResultListener() {
                                                    @Override
                                                    public void onResult(boolean success, String errorMessage) {
                                                        if (!success) {
                                                            defaultAuth.signOut();
                                                            Auth.GoogleSignInApi.signOut(googleApiClient);

                                                            database = FirebaseDatabase.getInstance(App.database);


                                                            progressDialog.dismiss();
                                                            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            noAuthAuth.signOut();
                                                            // Clearing the guest's shop makes
                                                            // ensureShopAndUpload look up this account's shop
                                                            // instead of jumping to loadUserData with the
                                                            // guest's shop key.
                                                            App.activeShop = null;

                                                            completeGoogleLogin(account, taxEnable, taxRate, currency, showAds, chkSubscribe, catsDisable);
                                                        }
                                                    }
                                                };
                                                upd.deleteUserData(false);
                                            }
                                        } else {
                                            progressDialog.dismiss();
                                            Toast.makeText(LoginActivity.this, R.string.error_google_auth, Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                });


                    }

                    // A cancelled users lookup closes the dialog. signOut also clears the Google
                    // account choice, so the next attempt shows the picker again.
                    @Override
                    public void onCancelled(@NonNull com.google.firebase.database.DatabaseError databaseError) {
                        progressDialog.dismiss();
                        signOut();
                    }
                });

            } else {
                // Also reached when the user backs out of the picker.
                Toast.makeText(LoginActivity.this, R.string.error_google_auth, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }
    }

    public void signInWithEmail() {
        // The address is lowercased before both validation and sign-in, so it matches the same
        // encoded key whatever case was typed.
        AppUtils.hideKeyboardDelayed(emailField);

        final String email = emailField.getText().toString().toLowerCase();
        final String password = passwordField.getText().toString();

        boolean isValidEmail = Validators.isValidEmail(email);

        // The format error is set first and is then overwritten if the field is empty. For an
        // empty email and an empty password, only the email field shows "cannot be empty" because
        // the method returns before the password check. For a bad address and an empty password,
        // both fields show errors.
        if (!isValidEmail) emailLayout.setError(String.format(getString(R.string.error_invalid_email_not_valid), email));
        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.error_cannot_be_empty));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.error_cannot_be_empty));
            return;
        }
        // A bad format stops only after the password check, so both fields can show their errors
        // from the same tap.
        if (!isValidEmail) return;
        // The dialog appears only once the input has passed validation.
        progressDialog.show();


        defaultAuth.signInWithEmailAndPassword(email, password).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener() {
            @Override
            public void onSuccess(Object result) {
                // The guest user is read at success time and decides whether guest data is
                // deleted, migrated or absent.
                final FirebaseUser user = noAuthAuth != null ? noAuthAuth.getCurrentUser() : null;

                // The account key comes from the lowercased typed address, not from the
                // FirebaseUser.
                App.encodedEmail = AppUtils.encodeKey(email);

                // Stored so that onResume prefills this address the next time the login screen
                // shows.
                prefsEditor.putString("SIGNUP_EMAIL", email).apply();
                // The profile is read from the default database instance whatever App.database
                // currently is.
                DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users").child(App.encodedEmail);
                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {


                        // Four outcomes. A profile and a guest delete the guest's data, then
                        // completeLogin keeps the profile. A profile without a guest goes to
                        // completeLogin directly. A guest without a profile migrates the guest's
                        // data and opens the main screen. Neither builds a default profile in
                        // completeLogin.
                        if (dataSnapshot.exists()) {
                            final UserProfile currentUser = dataSnapshot.getValue(UserProfile.class);
                            AppUtils.trackUser(AppUtils.decodeKey(App.encodedEmail), currentUser.getName());

                            if (user != null) {
                                UserDataSync upd = new UserDataSync(getApplicationContext(), user.getUid());
                                upd.resultListener = new UserDataSync.ResultListener() {
                                    @Override
                                    public void onResult(boolean success, String errorMessage) {
                                        if (!success) {
                                            // On failure the email account is signed out, while
                                            // the guest stays signed in through noAuthAuth.
                                            defaultAuth.signOut();
                                            progressDialog.dismiss();
                                            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                        } else {
                                            noAuthAuth.signOut();

                                            // The account's own profile, shop and storage replace
                                            // the guest's, as for a sign-in without a guest.
                                            completeLogin(currentUser, App.encodedEmail);
                                        }
                                    }
                                };
                                upd.deleteUserData(false);
                            } else {
                                // Main storage path for a non-guest. openMainActivity sets it
                                // again from App.anonymousUser, which completeLogin has already
                                // made false.
                                App.fbStoragePath = "gs://main-storage.example";

                                completeLogin(currentUser, App.encodedEmail);

                            }


                        } else {
                            if (user != null) {
                                // The sync object gets only the guest uid here, unlike the Google
                                // path, which also passes the email, name and photo.
                                UserDataSync upd = new UserDataSync(getApplicationContext(), user.getUid());
                                upd.resultListener = new UserDataSync.ResultListener() {
                                    @Override
                                    public void onResult(boolean success, String errorMessage) {
                                        if (!success) {
                                            defaultAuth.signOut();
                                            progressDialog.dismiss();
                                            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                        } else {
                                            noAuthAuth.signOut();

                                            progressDialog.dismiss();
                                            openMainActivity(LoginActivity.this);
                                        }
                                    }
                                };
                                upd.migrateAnonymousData();
                            } else {
                                App.fbStoragePath = "gs://main-storage.example";
                                completeLogin(null, App.encodedEmail);
                            }
                        }


                    }

                    // A cancelled profile read leaves the Firebase user signed out again, so the
                    // form can be retried.
                    @Override
                    public void onCancelled(@NonNull com.google.firebase.database.DatabaseError databaseError) {
                        progressDialog.dismiss();
                        signOut();
                    }
                });


            }
        }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                // Known Firebase codes map to messages on the matching field. Codes not listed
                // only close the dialog.
                if (e instanceof FirebaseAuthException) {
                    String errorCode = ((FirebaseAuthException) e).getErrorCode();
                    switch (errorCode) {
                        case "ERROR_USER_NOT_FOUND":
                            emailLayout.setError(getString(R.string.error_email_not_found));
                            break;
                        case "ERROR_WRONG_PASSWORD":
                            passwordLayout.setError(getString(R.string.error_password_wrong));
                            break;
                        case "ERROR_USER_DISABLED":
                            Snackbar.make(loginLayout, R.string.error_user_disabled, Snackbar.LENGTH_LONG).show();
                            break;
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Saves the Google account's identity to preferences, builds its profile from the values
     * looked up in onActivityResult, then hands the profile to ensureShopAndUpload.
     * App.anonymousUser is set false first, so openMainActivity later picks the main storage path.
     */
    private void completeGoogleLogin (final GoogleSignInAccount account, final boolean taxEnable, final double taxRate, final String currency, final boolean showAds, final boolean chkSubscribe, final boolean catsDisable) {

                        String email = account.getEmail();
                        String userName = account.getDisplayName();
                        // A missing photo gives null, and putString with null then removes
                        // USER_IMAGE instead of storing a value.
                        String userImage = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;

                        App.showAds = showAds;
                        App.anonymousUser = false;
                        App.encodedEmail = AppUtils.encodeKey(email);

                        AppUtils.trackUser(AppUtils.decodeKey(App.encodedEmail), userName);

                        prefsEditor.putBoolean("anonimUser", App.anonymousUser).apply();
                        prefsEditor.putString("ENCODED_EMAIL", App.encodedEmail).apply();
                        prefsEditor.putString("USER_NAME", userName).apply();
                        prefsEditor.putString("USER_IMAGE", userImage).apply();
                        prefsEditor.putBoolean("showAds", showAds).apply();

                        // checkSubscribe goes into the per-account preferences file named by the
                        // encoded email as well as into App, so each account keeps its own flag.
                        SharedPreferences encodedEmailPrefs = getSharedPreferences(App.encodedEmail, Context.MODE_PRIVATE);
                        encodedEmailPrefs.edit().putBoolean("checkSubscribe", chkSubscribe).apply();
                        App.checkSubscribe = chkSubscribe;

                        final HashMap<String, Object> childUpdates = new HashMap<>();
                        // This constructor takes the image URL as well as the preserved tax,
                        // currency and language values, so a returning user's settings survive the
                        // rewrite.
                        UserProfile userProfile = new UserProfile(userName, App.encodedEmail, userImage, App.language, taxEnable, taxRate, currency);
                        userProfile.setShowAds(showAds);
                        userProfile.setChkSubscribe(chkSubscribe);
                        userProfile.setCatsDisable(catsDisable);
                        Map<String, Object> postValues = userProfile.toMap();

                        childUpdates.put("/users/" + App.encodedEmail, postValues);
                        ensureShopAndUpload(LoginActivity.this, false, childUpdates);
                    }


    /**
     * Finishes an email sign-in. App.database is reset to the default app first, so the shop
     * lookup and data reads that follow use the main database. A stored profile is kept as it is,
     * while a null profile gets a default profile that may be written.
     */
    final void completeLogin(UserProfile userProfile, String email) {

        App.database = com.google.firebase.FirebaseApp.getInstance();

        database = FirebaseDatabase.getInstance(App.database);

        if (userProfile != null) {
            String userName = userProfile.getName();
            String userImage = userProfile.getImageUrl();

            App.anonymousUser = false;
            // Clearing the shop forces ensureShopAndUpload to look up this account's shop rather
            // than reuse one left from a guest session.
            App.activeShop = null;

            prefsEditor.putBoolean("anonimUser", false).apply();
            prefsEditor.putString("ENCODED_EMAIL", email).apply();
            prefsEditor.putString("USER_NAME", userName).apply();
            prefsEditor.putString("USER_IMAGE", userImage).apply();
            prefsEditor.putBoolean("showAds", userProfile.isShowAds()).apply();

            final HashMap<String, Object> childUpdates = new HashMap<>();
            // Passed an empty map, so the existing profile is not rewritten. The lookup is
            // asynchronous and its callback runs after this method returns, so the App.showAds and
            // checkSubscribe assignments below are in place before loadUserData can open the main
            // screen.
            ensureShopAndUpload(LoginActivity.this, false, childUpdates);

            App.showAds = userProfile.isShowAds();

            SharedPreferences encodedEmailPrefs = getSharedPreferences(email, Context.MODE_PRIVATE);
            encodedEmailPrefs.edit().putBoolean("checkSubscribe", userProfile.isChkSubscribe()).apply();
            App.checkSubscribe = userProfile.isChkSubscribe();
        } else {
            // Shown here because the resume path from onCreate reaches this branch without a
            // dialog on screen.
            progressDialog.show();
            App.showAds = true;
            App.anonymousUser = false;
            final HashMap<String, Object> childUpdates = new HashMap<>();
            // The name comes from USER_NAME and falls back to "no name", so a resumed login keeps
            // the name saved by the last session.
            String userName = defaultPrefs.getString("USER_NAME", "no name");
            AppUtils.trackUser(AppUtils.decodeKey(email), userName);

            prefsEditor.putBoolean("anonimUser", false).apply();
            prefsEditor.putString("ENCODED_EMAIL", email).apply();
            prefsEditor.putString("USER_NAME", userName).apply();
            prefsEditor.putBoolean("showAds", App.showAds).apply();

            SharedPreferences encodedEmailPrefs = getSharedPreferences(email, Context.MODE_PRIVATE);
            encodedEmailPrefs.edit().putBoolean("checkSubscribe", true).apply();
            App.checkSubscribe = true;

            // The default profile has tax off, a 0.0 rate, App.currency, ads on, the subscription
            // check on and categories disabled. It is written only if the shop has to be created.
            UserProfile user = new UserProfile(userName, email, App.language, false, 0.0, App.currency);
            user.setShowAds(App.showAds);
            user.setChkSubscribe(App.checkSubscribe);
            user.setCatsDisable(true);
            Map<String, Object> postValues = user.toMap();

            childUpdates.put("/users/" + email, postValues);

            App.database = com.google.firebase.FirebaseApp.getInstance();

            App.fbStoragePath = "gs://main-storage.example";

            ensureShopAndUpload(LoginActivity.this, false, childUpdates);
        }
    }

    /**
     * Picks or creates the active shop, then leads to loadUserData. With skipLoad false and
     * App.activeShop set, nothing is read or written and loadUserData runs at once. With skipLoad
     * true, userShops is always read, and loadUserData runs only after a new shop is uploaded, and
     * then without opening the main screen.
     */
    public static void ensureShopAndUpload(final Activity activity, final boolean skipLoad, final HashMap<String, Object> childUpdates) {

        if (App.activeShop != null && !skipLoad) {
            loadUserData(activity, false);
            return;
        }


        // Shops are kept per account and per language, so each language starts with its own shop.
        DatabaseReference userShopsRef = FirebaseDatabase.getInstance(App.database).getReference("userShops").child(App.encodedEmail).child(App.language);
        userShopsRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // No shop exists in this language, so a default one is created. chooseDefaultShop
                // must run before the put because the path uses App.activeShop. For App.language
                // "DE" the key is "/userShops/<account>/DE/shopDE".
                if (!dataSnapshot.exists()) {
                    Shop shop = new Shop(activity.getString(R.string.default_shop_name), -1);
                    shop.setDefShop(true);
                    chooseDefaultShop();
                    Map<String, Object> postProfile = shop.toMap();
                    childUpdates.put("/userShops/" + App.encodedEmail + "/" + App.language + "/" + App.activeShop, postProfile);
                    uploadLocalData(activity, skipLoad, childUpdates);
                } else {
                    // The first key the HashMap iterator returns becomes the active shop. HashMap
                    // keeps no stored order, so with several shops the choice does not follow
                    // their order in the database.
                    Iterator<Map.Entry<String, Object>> it = ((HashMap<String, Object>) dataSnapshot.getValue()).entrySet().iterator();
                    if (it.hasNext()) {
                        App.activeShop = (it.next()).getKey();
                        it.remove();
                    }
                    if (!skipLoad) loadUserData(activity, false);
                }
            }

            @Override
            public void onCancelled(@NonNull com.google.firebase.database.DatabaseError databaseError) {
                // A failed lookup shows the database message and stops; no shop is chosen and
                // nothing is written.
                progressDialog.dismiss();
                Toast.makeText(activity, "Error: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Adds the starter data for App.language from bundled assets to childUpdates and applies
     * everything with a single updateChildren call, which Firebase applies as one atomic
     * multi-path update. For App.language "FR", the asset "FR/items_FR" goes to
     * userItems/<account>/FR.
     */
    public static void uploadLocalData(final Activity activity, final boolean skipLoad, final HashMap<String, Object> childUpdates) {

        FirebaseDatabase databaseRef = FirebaseDatabase.getInstance(App.database);

        HashMap<String, Object> imagesPath = (HashMap<String, Object>)
                AppUtils.loadAssetObject(activity, App.language +"/images_" + App.language);
        childUpdates.put("pImages/" + App.encodedEmail + "/" + App.language, imagesPath);

        HashMap<String, Object> catsPath = (HashMap<String, Object>)
                AppUtils.loadAssetObject(activity, App.language + "/categories_" + App.language);
        childUpdates.put("userCategories/" + App.encodedEmail + "/" + App.language, catsPath);

        HashMap<String, Object> itemsPath = (HashMap<String, Object>)
                AppUtils.loadAssetObject(activity, App.language +"/items_" + App.language);
        childUpdates.put("userItems/" + App.encodedEmail + "/" + App.language, itemsPath);

        HashMap<String, Object> unitsPath = (HashMap<String, Object>)
                AppUtils.loadAssetObject(activity, App.language + "/units_" + App.language);
        childUpdates.put("userUnits/" + App.encodedEmail + "/" + App.language, unitsPath);

        // Currency comes from one shared asset and is stored per account, not per language.
        HashMap<String, Object> currencyPath = (HashMap<String, Object>)
                AppUtils.loadAssetObject(activity, "currency");
        childUpdates.put("userCurrency/" + App.encodedEmail, currencyPath);

        databaseRef.getReference().updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError error, DatabaseReference ref) {
                // On error nothing is loaded and the main screen is not opened, leaving the user
                // on the current screen.
                if (error != null) {
                    progressDialog.dismiss();
                    Toast.makeText(activity, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                loadUserData(activity, skipLoad);
            }
        });

    }

    /**
     * Starts five reads in parallel, one each for categories, items, units, currency and images,
     * after resetting the shared flags. Callbacks run one at a time on the main thread, so only
     * the last to arrive sees all five flags true. For example, if categories finishes last, its
     * callback is the one that opens the main screen.
     */
    private static void loadUserData(final Activity activity, final boolean skipLoad) {

        categoriesLoaded = false;
        itemsLoaded = false;
        unitsLoaded = false;
        currencyLoaded = false;
        imagesLoaded = false;
        FirebaseDatabase databaseRef = FirebaseDatabase.getInstance(App.database);

        DatabaseReference userCatsRef = databaseRef.getReference("userCategories").child(App.encodedEmail).child(App.language);
        DatabaseReference userItemsRef = databaseRef.getReference("userItems").child(App.encodedEmail).child(App.language);
        DatabaseReference userUnitsRef = databaseRef.getReference("userUnits").child(App.encodedEmail).child(App.language);
        DatabaseReference currencyRef = databaseRef.getReference("userCurrency").child(App.encodedEmail);
        DatabaseReference imagesRef = databaseRef.getReference("pImages").child(App.encodedEmail).child(App.language);

        userCatsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                categoriesLoaded = true;
                // With skipLoad true the reads still set their flags, but the main screen is never
                // opened from here.
                if (!skipLoad) {
                    if (categoriesLoaded && itemsLoaded && unitsLoaded && currencyLoaded && imagesLoaded) {
                        progressDialog.dismiss();
                        openMainActivity(activity);
                    }
                }
            }

            // A cancelled read only closes the dialog. Its flag stays false, so no callback opens
            // the main screen for this attempt.
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });

        userItemsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                itemsLoaded = true;
                if (!skipLoad) {
                    if (categoriesLoaded && itemsLoaded && unitsLoaded && currencyLoaded && imagesLoaded) {
                        progressDialog.dismiss();
                        openMainActivity(activity);
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });

        userUnitsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                unitsLoaded = true;
                if (!skipLoad) {
                    if (categoriesLoaded && itemsLoaded && unitsLoaded && currencyLoaded && imagesLoaded) {
                        progressDialog.dismiss();
                        openMainActivity(activity);
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });

        currencyRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                currencyLoaded = true;
                if (!skipLoad) {
                    if (categoriesLoaded && itemsLoaded && unitsLoaded && currencyLoaded && imagesLoaded) {
                        progressDialog.dismiss();
                        openMainActivity(activity);
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });

        imagesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                imagesLoaded = true;
                if (!skipLoad) {
                    if (categoriesLoaded && itemsLoaded && unitsLoaded && currencyLoaded && imagesLoaded) {
                        progressDialog.dismiss();
                        openMainActivity(activity);
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Final step of every successful sign-in. It registers the FCM token, picks the guest or main
     * storage path from App.anonymousUser and stores it, clears AUTH_FAILED, saves the active shop
     * for the account, and starts MainActivity.
     */
    public static void openMainActivity(Activity activity) {

        AppUtils.sendFcmToken(App.fcmToken);


        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

        if (App.anonymousUser) {
            App.fbStoragePath = "gs://guest-storage.example";
        } else {
            App.fbStoragePath = "gs://main-storage.example";
        }

        // putString with null removes the key, which marks the last sign-in as completed.
        prefsEditor.putString("AUTH_FAILED", null).apply();
        prefsEditor.putBoolean("anonimUser", App.anonymousUser).apply();
        prefsEditor.putString("FB_STORAGE_PATH", App.fbStoragePath).apply();

        // Covers paths that arrive without a shop, such as a returning guest or a migration;
        // App.language "IT" gives "shopIT".
        if (App.activeShop == null) chooseDefaultShop();

        // The active shop is saved in the per-account preferences file named by App.encodedEmail,
        // so it belongs to the account rather than the device.
        SharedPreferences encodedEmailPrefs = activity.getSharedPreferences(App.encodedEmail, Context.MODE_PRIVATE);
        encodedEmailPrefs.edit().putString("activeShop", App.activeShop).apply();

        App.startUpdateIfNeeded(activity);

        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK finishes every activity in the task, including this
        // one, so Back from the main screen does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    private static void chooseDefaultShop() {

        // Maps App.language to a fixed shop key, for example "BG" gives "shopBG". A switch on a
        // null String throws NullPointerException, so App.language must be set before any caller
        // gets here.
        switch (App.language) {
            case "RU":
                App.activeShop = "shopRU";
                break;
            case "ES":
                App.activeShop = "shopES";
                break;
            case "IT":
                App.activeShop = "shopIT";
                break;
            case "DE":
                App.activeShop = "shopDE";
                break;
            case "FR":
                App.activeShop = "shopFR";
                break;
            case "BG":
                App.activeShop = "shopBG";
                break;
            default:
                // fall back to the English default shop for any other language
                App.activeShop = "shopEN";
                break;
        }



    }

    /**
     * Signs out of Google and of defaultAuth only. noAuthAuth is left as it is, so a guest session
     * survives a failed Google or email attempt.
     */
    @Override
    public void signOut() {
        if (defaultAuth != null) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
            defaultAuth.signOut();
        }
    }

}
