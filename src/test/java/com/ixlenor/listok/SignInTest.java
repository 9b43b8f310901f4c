/*
 * Drives the app's sign-in screens under Robolectric and checks the results in activities, the
 * realtime database and app-wide state. The helper login() builds a fresh LoginActivity, and
 * type() fills its e-mail and password fields and presses sign-in. Each test then reads what
 * followed: the next started activity through Robo, database nodes through Robo.value, and the
 * static fields on App such as encodedEmail, anonymousUser and activeShop. The Google tests pick
 * their account through a JVM-wide system property, so the @After hook clears it after every test.
 */
package com.ixlenor.listok;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.login.CreateAccountActivity;
import com.ixlenor.listok.ui.login.LoginActivity;
import com.ixlenor.listok.image_service.OnAppUpdateService;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in: anonymous, e-mail and password, a new account, Google; the first sign-in's data. */
public class SignInTest extends AppTest {

    /**
     * System properties outlive a single test in the same JVM. Clearing the picked Google account
     * here keeps a later test from silently signing in as that account.
     */
    @After
    public void noGoogleAccount() {
        System.clearProperty(GoogleSignInApi.ACCOUNT_PROPERTY);
    }

    /**
     * setup() runs create, start and resume. Every call therefore gives a new, visible
     * LoginActivity with empty fields.
     */
    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Validation and the sign-in itself happen inside LoginActivity's click handler. Callers read
     * the outcome from the TextInputLayout errors or from the next started activity.
     */
    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.signInBtn).performClick();
    }

    /**
     * A guest sign-in must open MainActivity as a new task and seed the default profile name
     * "noname". It must also seed the shop shopEN and non-empty category, item, unit and currency
     * nodes, all under the guest's key.
     */
    @Test
    public void anonymousSignInSetsUpTheStarterDataAndOpensMain() throws Exception {
        login().findViewById(R.id.signInAnonim).performClick();
        assertTrue(Robo.replacesTask(Robo.next(MainActivity.class)));
        // For a guest, encodedEmail holds the key that every user node path below is built from.
        String me = App.encodedEmail;
        assertEquals("noname", ((Map<?, ?>) Robo.value("users/" + me)).get("name"));
        assertNotNull(Robo.value("userShops/" + me + "/EN/shopEN"));
        for (String node : new String[]{"userCategories/" + me + "/EN", "userItems/" + me + "/EN", "userUnits/" + me + "/EN", "userCurrency/" + me}) {
            assertFalse(node, ((Map<?, ?>) Robo.value(node)).isEmpty());
        }
        assertTrue(App.anonymousUser);
    }

    @Test
    public void newAccountOpensMainAndItsPasswordSignsInAgain() throws Exception {
        login().findViewById(R.id.btnReg).performClick();
        CreateAccountActivity create = Robo.next(CreateAccountActivity.class);
        ((EditText) create.findViewById(R.id.edit_text_username_create)).setText("Ann");
        ((EditText) create.findViewById(R.id.edit_text_email_create)).setText("Ann@Example.com");
        ((EditText) create.findViewById(R.id.edit_text_pass_create)).setText("secret1");
        // The handler is called directly with null for its View argument, so it must not read that
        // argument for this test to pass.
        create.onCreateAccountPressed(null);
        MainActivity main = Robo.next(MainActivity.class);
        String ann = AppUtils.encodeKey("ann@example.com");
        assertEquals(ann, App.encodedEmail);
        assertEquals("Ann", ((Map<?, ?>) Robo.value("users/" + ann)).get("name"));
        assertFalse(App.anonymousUser);

        // After signing out through the menu, the lowercase address with the same password must
        // reach MainActivity again under the same key.
        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        type(Robo.next(LoginActivity.class), "ann@example.com", "secret1");
        Robo.next(MainActivity.class);
        assertEquals(ann, App.encodedEmail);
    }

    /**
     * The account exists but Auth has no current user, so the app first runs as a guest. Signing
     * in by e-mail must then copy the guest's data to the account: the name stays "noname", email
     * is set to the account's key, and shopEN is present. No profile may be written under the key
     * "null".
     */
    @Test
    public void aGuestsDataMovesToAnEmailAccountThatHasNoProfileYet() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cy@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        login().findViewById(R.id.signInAnonim).performClick();
        // Only the fact that some activity was started is checked here; the next sign-in uses a
        // fresh LoginActivity.
        assertNotNull(Robo.nextStarted(10000));
        type(login(), "cy@example.com", "secret1");
        Robo.next(MainActivity.class);
        String cy = AppUtils.encodeKey("cy@example.com");
        assertEquals(cy, App.encodedEmail);
        Map<?, ?> profile = (Map<?, ?>) Robo.value("users/" + cy);
        assertEquals("noname", profile.get("name"));
        assertEquals(cy, profile.get("email"));
        assertNotNull(Robo.value("userShops/" + cy + "/EN/shopEN"));
        assertEquals(null, Robo.value("users/null"));
        assertFalse(App.anonymousUser);
    }

    /**
     * Eve's account already has a profile and its own shop "market" before the guest signs in. The
     * check is that the account's data wins over the guest's: activeShop becomes "market", and the
     * name "Eve" is saved to the default preferences under USER_NAME.
     */
    @Test
    public void aGuestWhoSignsInToAnAccountWithAProfileGetsTheAccountsShop() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eve@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        String eve = AppUtils.encodeKey("eve@example.com");
        FirebaseDatabase.getInstance().getReference("users/" + eve).setValue(new UserProfile("Eve", eve, "EN", false, 0.0, "$").toMap());
        FirebaseDatabase.getInstance().getReference("userShops/" + eve + "/EN/market").setValue(new Shop("Market", 0).toMap());
        login().findViewById(R.id.signInAnonim).performClick();
        assertNotNull(Robo.nextStarted(10000));
        type(login(), "eve@example.com", "secret1");
        assertEquals(MainActivity.class.getName(), Robo.nextStarted(10000).getComponent().getClassName());
        assertEquals(eve, App.encodedEmail);
        assertEquals("market", App.activeShop);
        assertEquals("Eve", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("USER_NAME", null));
        assertEquals("gs://main-storage.example", App.fbStoragePath);
        assertFalse(App.anonymousUser);
    }

    /**
     * This test has no assertions and passes as long as restarting and stopping the screen throws
     * nothing. The list screen is restarted after encodedEmail has been set to null.
     */
    @Test
    public void aScreenRestartedAfterTheAccountIsForgottenStopsCleanly() throws Exception {
        Robo.signInAnonymously();
        ActivityController<ListActiveActivity> screen = Robolectric.buildActivity(ListActiveActivity.class,
                Robo.forList(ListActiveActivity.class, Robo.ownList("Food"))).setup();
        screen.pause().stop();
        App.encodedEmail = null;
        screen.restart().stop();
    }

    /**
     * The four attempts run in order on one LoginActivity. An empty address gives the
     * cannot-be-empty text, and "bob@" gives an error quoting the typed text. A wrong password and
     * an unknown address are reported asynchronously, which is why Robo.until polls for them. No
     * activity may be started at the end.
     */
    @Test
    public void emailSignInRefusesEmptyFieldsBadAddressesAndWrongPasswords() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "right1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login();
        type(login, "", "x");
        assertEquals(login.getString(R.string.error_cannot_be_empty), layoutError(login, R.id.til_email));
        type(login, "bob@", "x");
        assertTrue(layoutError(login, R.id.til_email).contains("bob@"));
        type(login, "bob@example.com", "wrong");
        Robo.until(() -> login.getString(R.string.error_password_wrong).equals(layoutError(login, R.id.til_password)));
        type(login, "nobody@example.com", "x");
        Robo.until(() -> login.getString(R.string.error_email_not_found).equals(layoutError(login, R.id.til_email)));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    /**
     * The error is turned into a String, or null when there is none, so it can be compared with
     * getString text through equals.
     */
    private static String layoutError(LoginActivity login, int id) {
        CharSequence error = ((TextInputLayout) login.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * A cancelled picker must leave the user on the login screen with nothing started. Once the
     * property names an account, an OK result signs in as that address and seeds EN starter data
     * under its key.
     */
    @Test
    public void googleSignInUsesThePickedAccountAndStaysWhenCancelled() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.login_with_google).performClick();
        Intent picker = Robo.nextStarted(1000);
        shadowOf(login).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        assertEquals(null, Robo.nextStarted(1000));

        // The account that the picker returns is taken from this property when sign-in starts.
        System.setProperty(GoogleSignInApi.ACCOUNT_PROPERTY, "carol@example.com");
        login.findViewById(R.id.login_with_google).performClick();
        picker = Robo.nextStarted(1000);
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent());
        Robo.next(MainActivity.class);
        assertEquals(AppUtils.encodeKey("carol@example.com"), App.encodedEmail);
        assertNotNull(Robo.value("userShops/" + App.encodedEmail + "/EN"));
    }

    /**
     * "dan@" is refused in the dialog itself: the dialog stays open, the field shows an error, and
     * no reset request is recorded. A valid address closes the dialog and records exactly one
     * request for that address.
     */
    @Test
    public void resetPasswordSendsTheRequestForTheTypedAddress() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dan@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        login().findViewById(R.id.btnRemind).performClick();
        Robo.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.edit_text_email);
        email.setText("dan@");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(email.getError());
        assertTrue(FirebaseAuth.getInstance().passwordResets.isEmpty());
        email.setText("dan@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.until(() -> !dialog.isShowing());
        assertEquals(Collections.singletonList("dan@example.com"), FirebaseAuth.getInstance().passwordResets);
    }

    /**
     * Deleting the signed-in user's profile node while MainActivity runs must start LoginActivity
     * with forceLogout set. The flags are compared with equals, so exactly NEW_TASK and CLEAR_TASK
     * must be set, with nothing else.
     */
    @Test
    public void aRemovedProfileForcesALogout() throws Exception {
        login().findViewById(R.id.signInAnonim).performClick();
        Robo.next(MainActivity.class);
        FirebaseDatabase.getInstance(App.database).getReference("users").child(App.encodedEmail).removeValue();
        Intent login = Robo.nextStarted(5000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("forceLogout", false));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    /**
     * After sign-in, OnAppUpdateService must copy each picture listed under pImages into the
     * per-user cache folder. It must then map "milk" to "milk.png" in App.imageNames, set the
     * service counter for EN to 1, and set the asset_<key>_EN flag in the preferences named after
     * the key.
     */
    @Test
    public void afterSignInTheUpdateServiceCachesTheUsersPictures() throws Exception {
        Robo.signInAnonymously();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Sign-in can start several services. The queue is drained until the update service's
        // intent turns up, and that intent is reused to start the service below.
        while (!OnAppUpdateService.class.getName().equals(update.getComponent().getClassName())) {
            update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // A real 4x4 PNG gives the service a non-empty file behind a file: URI, so the cached
        // copy's length can be checked.
        File picture = File.createTempFile("milk", ".png");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        Map<String, Object> image = new HashMap<>();
        image.put("iName", "milk.png");
        image.put("url", picture.toURI().toString());
        FirebaseDatabase.getInstance(App.database).getReference("pImages/" + App.encodedEmail + "/EN/milk").setValue(image);

        // The service is started by hand with flags 0 and startId 1.
        Robolectric.buildService(OnAppUpdateService.class, update).create().startCommand(0, 1);
        File cached = new File(StorageDirs.cacheDir + "/" + App.encodedEmail + "/EN", "milk.png");
        Robo.until(() -> cached.length() > 0);
        assertEquals("milk.png", App.imageNames.get("milk"));
        assertEquals(1L, Robo.value("pImages/" + App.encodedEmail + "/service/EN"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(App.encodedEmail, 0)
                .getBoolean("asset_" + App.encodedEmail + "_EN", false));

        // The service restarted after its process was stopped finds the folder and fills it again.
        cached.delete();
        // A second start with a new startId must write the deleted file again.
        Robolectric.buildService(OnAppUpdateService.class, update).create().startCommand(0, 2);
        Robo.until(() -> cached.length() > 0);
    }
}
