/*
 * Signs a new user up with Firebase email and password. attemptCreateAccount cleans up and checks
 * the three inputs, shows a blocking progress dialog, then calls createUserWithEmailAndPassword,
 * and its success handler takes one of two paths. If an anonymous session is still open in
 * secondaryAuth, UserDataSync moves that session's data to the new account and the main screen
 * opens. Otherwise the handler fills the App fields and preferences for a fresh user, builds a
 * UserProfile map under /users/ and passes it to LoginActivity.ensureShopAndUpload. A failure
 * closes the dialog and shows a field error or a toast.
 */
package com.ixlenor.listok.ui.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.UserDataSync;
import com.ixlenor.listok.utils.Validators;

import java.util.HashMap;
import java.util.Map;

public class CreateAccountActivity extends BaseActivity {

    /**
     * Editor on the default shared preferences; each put below is saved by its own apply().
     */
    SharedPreferences.Editor prefsEditor;
    FirebaseAuth auth;
    /**
     * Set only when App.anonymousUser was true in onCreate; otherwise it stays null, and a
     * successful sign-up then goes to the fresh-account branch.
     */
    FirebaseAuth secondaryAuth;
    ProgressDialog progressDialog;
    LinearLayout mainLayout;
    private DatabaseReference databaseRef;
    private EditText usernameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextInputLayout usernameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    String username;
    String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The theme has to be set before super.onCreate and setContentView, so that the inflated
        // views pick up its attributes.
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        databaseRef = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();
        if (App.anonymousUser) {
            secondaryAuth = FirebaseAuth.getInstance(App.database);
        }
        mainLayout = findViewById(R.id.mainLayout);
        usernameLayout = findViewById(R.id.til_username_create);
        emailLayout = findViewById(R.id.til_email_create);
        passwordLayout = findViewById(R.id.til_pass_create);

        /* Set up username, email and password inputs */
        usernameEdit = findViewById(R.id.edit_text_username_create);
        emailEdit = findViewById(R.id.edit_text_email_create);
        passwordEdit = findViewById(R.id.edit_text_pass_create);

        /* Set up callback for when "DONE" button is pressed on keyboard */
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Fires for the keyboard's Done action or for a key-down event passed with the
                // action; returning true consumes every action, matched or not.
                if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    attemptCreateAccount();
                }
                return true;
            }
        });

        /* Progress dialog shown while the account is being created */
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.progress_dialog_loading));
        progressDialog.setMessage(getResources().getString(R.string.progress_dialog_creating_user_with_firebase));
        // Not cancelable, so the user cannot close it while the Firebase call runs; the listeners
        // below and onDestroy close it.
        progressDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so that a dialog still showing when the activity is destroyed does not
        // leak its window.
        progressDialog.dismiss();
    }

    public void onSignInPressed(View view) {
        // Finishing returns to the previous screen on the back stack.
        finish();
    }

    public void onCreateAccountPressed(View v) {
        attemptCreateAccount();
    }

    /**
     * Create new account using Firebase email/password provider
     */
    public final void attemptCreateAccount() {
        AppUtils.hideKeyboardDelayed(emailEdit);

        username = usernameEdit.getText().toString().trim();
        email = emailEdit.getText().toString().toLowerCase();
        final String password = String.valueOf(passwordEdit.getText());

        // All three checks run before cancel is tested, so every invalid field gets its error in
        // one pass, not just the first.
        boolean cancel = false;
        boolean validEmail = Validators.isValidEmail(email);
        if (!validEmail) {
            emailLayout.setError(String.format(getString(R.string.error_invalid_email_not_valid), email));
            cancel = true;
        }

        boolean hasUsername = Validators.hasText(username);
        if (!hasUsername) {
            usernameLayout.setError(getResources().getString(R.string.error_cannot_be_empty));
            cancel = true;
        }


        boolean hasPassword = Validators.hasContent(password);
        if (!hasPassword) {
            passwordLayout.setError(getResources().getString(R.string.error_cannot_be_empty));
            cancel = true;
        }

        if (!cancel) {
            /* If everything was valid show the ProgressDialog indicating that
             * account creation is in progress */

            progressDialog.show();

            // Passing the activity scopes the success listener, so the Tasks API removes it when
            // the activity stops; the failure listener below is not scoped.
            auth.createUserWithEmailAndPassword(email, password)
                    .addOnSuccessListener(this, new OnSuccessListener()
                    {
                        @Override
                        public final void onSuccess(Object obj) {
                            // EMAIL_AUTH is stored under the AUTH_FAILED key as soon as the
                            // account exists, before either branch runs.
                            prefsEditor.putString("AUTH_FAILED", "EMAIL_AUTH").apply();
                            FirebaseUser user = null;
                            // A current user on secondaryAuth means an anonymous session is still
                            // open, so its data is migrated instead of a fresh profile being
                            // built.
                            if (secondaryAuth != null) {
                                user = secondaryAuth.getCurrentUser();
                            }
                            if (user == null) {
                                // Fresh account: the email is turned into a key with encodeKey and
                                // stored in App, and the preferences get it along with the
                                // username, ads flag and anonymous flag set to false; trackUser
                                // gets the decoded form of that key.
                                App.encodedEmail = AppUtils.encodeKey(email);
                                App.showAds = true;
                                App.anonymousUser = false;
                                AppUtils.trackUser(AppUtils.decodeKey(App.encodedEmail), username);
                                prefsEditor.putString("SIGNUP_EMAIL", email).apply();
                                prefsEditor.putBoolean("anonimUser", false).apply();
                                prefsEditor.putString("ENCODED_EMAIL", App.encodedEmail).apply();
                                prefsEditor.putString("USER_NAME", username).apply();
                                prefsEditor.putBoolean("showAds", App.showAds).apply();
                                // checkSubscribe goes into a separate preferences file named after
                                // the encoded email, so it is kept per account.
                                getSharedPreferences(App.encodedEmail, Context.MODE_PRIVATE).edit().putBoolean("checkSubscribe", true).apply();
                                App.checkSubscribe = true;
                                HashMap<String, Object> updatedUserData = new HashMap<>();
                                // The profile takes App.language and App.currency, with false and
                                // 0.0 for its other two arguments; it then gets the ads and
                                // checkSubscribe values from App and setCatsDisable(true).
                                UserProfile createdUser = new UserProfile(username, App.encodedEmail, App.language, false, 0.0, App.currency);
                                createdUser.setShowAds(App.showAds);
                                createdUser.setChkSubscribe(App.checkSubscribe);
                                createdUser.setCatsDisable(true);
                                Map<String, Object> postValues = createdUser.toMap();
                                // The map has a single entry, keyed by the database path "/users/"
                                // plus the encoded email, with the profile's fields as its value.
                                updatedUserData.put("/users/" + App.encodedEmail, postValues);
                                App.database = FirebaseApp.getInstance();
                                App.fbStoragePath = "gs://main-storage.example";
                                LoginActivity.ensureShopAndUpload(CreateAccountActivity.this, false, updatedUserData);
                            } else {
                                String encodedEmail = AppUtils.encodeKey(email);
                                // Anonymous path: UserDataSync gets the anonymous user's uid
                                // together with the new account's encoded email and username, and
                                // its result listener decides what happens next.
                                UserDataSync uds = new UserDataSync(getApplicationContext(), user.getUid(), encodedEmail, username, null);
                                uds.resultListener = new UserDataSync.ResultListener() {
                                    @Override
                                    public void onResult(boolean success, String message) {
                                        // On failure the new account is signed out of the default
                                        // auth and the message is shown; on success the anonymous
                                        // session is signed out of secondaryAuth and the main
                                        // screen opens.
                                        if (!success) {
                                            auth.signOut();
                                            progressDialog.dismiss();
                                            Toast.makeText(CreateAccountActivity.this, message, Toast.LENGTH_SHORT).show();
                                        } else {
                                            secondaryAuth.signOut();
                                            progressDialog.dismiss();
                                            LoginActivity.openMainActivity(CreateAccountActivity.this);
                                        }
                                    }
                                };
                                uds.migrateAnonymousData();
                            }

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public final void onFailure(Exception e) {
                            // Closed first so that the dialog does not stay over the error shown
                            // next.
                            progressDialog.dismiss();

                            // Auth errors become a field error for a weak password or an already
                            // registered email; any exception that is not a FirebaseAuthException
                            // shows its message in a toast.
                            if (e instanceof FirebaseAuthException) {
                                String errCode = ((FirebaseAuthException)e).getErrorCode();
                                switch (errCode) {
                                    case "ERROR_WEAK_PASSWORD":
                                        passwordLayout.setError(getString(R.string.error_password_weak));
                                        break;
                                    case "ERROR_EMAIL_ALREADY_IN_USE":
                                        emailLayout.setError(getString(R.string.error_email_is_registered));
                                        break;
                                }
                            } else {
                                Toast.makeText(CreateAccountActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
}
