/*
 * Helpers shared by the app's Robolectric tests: starting and resetting the replacement server,
 * signing in, finding dialogs, menus and rows, and reading and writing the app's database. Nearly
 * every wait goes through until(), which advances the paused main looper 50 ms of clock per step
 * and sleeps 5 ms of real time so the app's own threads progress, failing after 10 s of wall time.
 * The app's screens are not actually opened: nextStarted takes the intents it recorded, and next
 * builds the expected activity from one, which is how the sign-in helpers move from login to the
 * main screen.
 */
package com.ixlenor.listok;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.login.CreateAccountActivity;
import com.ixlenor.listok.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import server.AppBackend;
import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric: points it at the replacement server, lets its threads run,
 * and follows the screens it starts.
 */
public final class Robo {

    /** Called before the app is used: the setting points every server URL at this machine. */
    public static void useReplacementServer() throws Exception {
        System.setProperty("listok.server", ReplacementServer.start());
    }

    /**
     * The stand-in servers outlive a test's App, and so do the App's static fields; each test
     * starts with them empty, as a new install would.
     */
    public static void forgetServerData() {
        // Removing the FirebaseApp instances makes the next App start a fresh one instead of
        // reusing the previous test's.
        FirebaseApp.clearInstancesForTest();
        // The two collections are cleared while holding AppBackend's class monitor, the lock that
        // any static synchronized method of AppBackend also takes.
        synchronized (AppBackend.class) {
            AppBackend.tokens.clear();
            AppBackend.pushes.clear();
        }
        App.openListId = null;
        App.openChatId = null;
        App.imageNames = null;
        App.adShopList = null;
        App.bannerAdView = null;
    }

    /** Signs in as a new anonymous user from the login screen and returns the main screen. */
    public static MainActivity signInAnonymously() throws Exception {
        // Setup runs the login screen's lifecycle; the click makes it start MainActivity, which
        // next() takes from the recorded intents, allowing 10 s.
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.signInAnonim).performClick();
        return next(MainActivity.class);
    }

    /** Creates an e-mail account on the sign-up screen, reached from login, and returns the main screen. */
    public static MainActivity signUp(String name, String email, String password) throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btnReg).performClick();
        CreateAccountActivity create = next(CreateAccountActivity.class);
        ((EditText) create.findViewById(R.id.edit_text_username_create)).setText(name);
        ((EditText) create.findViewById(R.id.edit_text_email_create)).setText(email);
        ((EditText) create.findViewById(R.id.edit_text_pass_create)).setText(password);
        // The sign-up handler is called directly with a null view, after the three fields are
        // filled.
        create.onCreateAccountPressed(null);
        return next(MainActivity.class);
    }

    /** The platform dialog fragment shown under the tag given, once it is there. */
    public static android.app.Fragment fragment(final Activity activity, final String tag) throws Exception {
        // Only the platform fragment manager is searched, so support-library fragments are not
        // found here.
        until(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The dialog that a dialog fragment shows under the tag given, once it is shown. */
    public static Dialog dialog(final Activity activity, final String tag) throws Exception {
        until(() -> shown(activity, tag) != null);
        return shown(activity, tag);
    }

    /**
     * Looks in the platform fragment manager, then in the support one when the activity has it.
     * Null comes back when the fragment is missing, is not a dialog fragment, or has no dialog
     * yet, so dialog() keeps waiting in every such case.
     */
    private static Dialog shown(Activity activity, String tag) {
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof android.app.DialogFragment) {
            return ((android.app.DialogFragment) fragment).getDialog();
        }
        if (activity instanceof FragmentActivity) {
            Fragment support = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
            if (support instanceof DialogFragment) {
                return ((DialogFragment) support).getDialog();
            }
        }
        return null;
    }

    /** Presses one of an alert dialog's buttons, as the user would. */
    public static void press(Dialog dialog, int which) {
        // Both the support and the platform AlertDialog are accepted; any other Dialog class fails
        // with a ClassCastException.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Running the looper makes the click's posted work, such as dismissing and its listeners,
        // happen before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the popup menu shown last. */
    public static void menu(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is delivered to the menu's click listener directly, the same call a tap on it
        // would lead to.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    /** A list's row as its adapter binds it. */
    public static View row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter bind a new view, so listeners it sets on that row's
        // buttons act as in the real list.
        return list.getAdapter().getView(position, null, list);
    }

    /** Writes a value at a path of the app's current database, as test input. */
    public static void write(String path, Object value) {
        // setValue completes asynchronously; callers wait for the effect with value() or until().
        FirebaseDatabase.getInstance(App.database).getReference(path).setValue(value);
    }

    /** The signed-in user's list "l1" in the default shop, stored as a new list is, with its owner as member. */
    public static UserList ownList(String name) {
        HashMap<String, Object> created = new HashMap<>();
        // A fixed creation timestamp makes the stored list the same in every test.
        created.put("timestamp", 1L);
        UserList list = new UserList(name, "shopEN", "Shop", App.encodedEmail, -1, created, "EN");
        list.key = "l1";
        write("userLists/" + App.encodedEmail + "/shopEN/l1", list.toMap());
        // The owner is also recorded as a member under sharedWith, so the list reads as shared
        // with its own creator.
        write("sharedWith/" + App.encodedEmail + "/shopEN/l1/" + App.encodedEmail, App.user.toMap());
        return list;
    }

    /** The intent with which the app opens a screen for list "l1". */
    public static Intent forList(Class<?> screen, UserList list) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("LIST_ID", "l1")
                .putExtra("SHOP_NAME", "Shop").putExtra("SHOPPING_LIST", list);
    }

    /** The value at a path of the app's current database, as the database stand-in holds it. */
    public static Object value(String path) throws Exception {
        final Object[] result = new Object[1];
        // A separate flag is needed because a missing path reads as null, which could not be told
        // from a read that has not arrived.
        final boolean[] read = new boolean[1];
        FirebaseDatabase.getInstance(App.database).getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        until(() -> read[0]);
        return result[0];
    }

    /** Lets the main looper and the app's threads run for a short while. */
    public static void idle() throws Exception {
        // Ten rounds give 500 ms of looper clock and about 50 ms of real time to other threads.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper, 50 ms of clock at a time, until done holds or 10 s have passed. */
    public static void until(Callable<Boolean> done) throws Exception {
        // The deadline is wall time, not looper time, so a slow machine gets fewer looper steps,
        // not more.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** The next screen that the app starts, or null if none is started within the time given. */
    public static Intent nextStarted(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Intent intent;
        // Each call takes an intent off Robolectric's queue of started activities; null is
        // returned once millis of wall time pass with none.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return intent;
    }

    /** Whether a screen was started in a new task that replaces the old one, so back does not return. */
    public static boolean replacesTask(Activity screen) {
        // Both flags must be set: an intent with only FLAG_ACTIVITY_NEW_TASK gives false.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        return (screen.getIntent().getFlags() & flags) == flags;
    }

    /** Opens the next screen that the app starts, which must be of the type given. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = nextStarted(10000);
        // The intent has already been taken off the queue, so a screen of another type is lost,
        // and the error names it.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started: " + intent);
        }
        // setup() takes the activity through create, start and resume, so its views are ready on
        // return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
