/*
 * Exercises sharing between two accounts, Ann and Bob, who take turns signing in on one emulated
 * device. signUp, signOut and signIn switch accounts through the login and main screens, and
 * friendsWithAList seeds a confirmed friendship in both directions plus a list owned by Ann.
 * deliverPushes hands whatever AppBackend queued in pushes to the messaging service, as if the
 * push service had delivered it. Tests then check the database through Robo.value, the posted
 * notifications, the screens started and the tour's ShowcaseView. Each helper leaves main pointing
 * at the current account's main screen, which signOut needs.
 */
package com.ixlenor.listok;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.fcm_service.MyFirebaseInstanceIDService;
import com.ixlenor.listok.fcm_service.MyFirebaseMessagingService;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_chat.ChatActivity;
import com.ixlenor.listok.ui.activity_chat.MessageAdapter;
import com.ixlenor.listok.ui.activity_chat.MessageItem;
import com.ixlenor.listok.ui.activity_friends.FriendsActivity;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.login.LoginActivity;
import com.ixlenor.listok.ui.sharing.activity_add_friend.AddFriendActivity;
import com.ixlenor.listok.ui.sharing.activity_members.MembersActivity;
import com.ixlenor.listok.ui.sharing.activity_share_list.ShareListActivity;
import com.ixlenor.listok.ui.sharing.change_notification.ListChangedBroadcast;
import com.ixlenor.listok.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.AppBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two users in one process: friends, a shared list, its members, its chat and the push notices. */
public class SharingTest extends AppTest {

    /**
     * Database keys for the two accounts come from AppUtils.encodeKey, the same encoding used to
     * build the paths checked below.
     */
    private static final String ANN = AppUtils.encodeKey("ann@example.com"), BOB = AppUtils.encodeKey("bob@example.com");
    /**
     * Holds the main screen of whoever signed in last; signOut clicks its menu.
     */
    private MainActivity main;

    private void signUp(String name, String email) throws Exception {
        main = Robo.signUp(name, email, "secret1");
        // Refreshing the token right after sign-up registers this device for the new account, so
        // pushes addressed to that account have a token.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
    }

    private void signOut() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        // Signing out must first start the login screen.
        Robo.next(LoginActivity.class);
        // Drains every further started intent until none arrives within the 300 timeout. Otherwise
        // a later Robo.next or Robo.nextStarted in the same test could receive one of these stale
        // intents.
        while (Robo.nextStarted(300) != null) {
            // every screen still open sends the signed-out user to the login screen
        }
    }

    private void signIn(String email) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText("secret1");
        login.findViewById(R.id.signInBtn).performClick();
        // The address and the shared password open the main screen, which becomes main.
        main = Robo.next(MainActivity.class);
    }

    /** The push service hands the backend's queued messages to this device's messaging service. */
    private static void deliverPushes() throws Exception {
        List<Map<String, String>> pushes;
        // Copying and clearing happen under a single lock on AppBackend.class, so the two steps
        // stay together for any code that locks the same class.
        synchronized (AppBackend.class) {
            pushes = new ArrayList<>(AppBackend.pushes);
            AppBackend.pushes.clear();
        }
        for (Map<String, String> push : pushes) {
            Bundle data = new Bundle();
            // Each push's string entries become intent extras, which is where the messaging
            // service takes its incoming data from.
            for (Map.Entry<String, String> entry : push.entrySet()) data.putString(entry.getKey(), entry.getValue());
            Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        }
        Robo.idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aFriendRequestIsRefusedForStrangersNotifiedAndConfirmed() throws Exception {
        signUp("Ann", "ann@example.com");
        signOut();
        signUp("Bob", "bob@example.com");
        shadowOf(main).clickMenuItem(R.id.action_friends);
        FriendsActivity friends = Robo.next(FriendsActivity.class);
        friends.findViewById(R.id.fab).performClick();
        AddFriendActivity add = Robo.next(AddFriendActivity.class);
        EditText email = add.findViewById(R.id.etEmail);
        email.setText("nobody@");
        add.findViewById(R.id.btn_add).performClick();
        // An address without a domain gets the formatted invalid-email error, and the assertion
        // checks it right after the click with no wait.
        assertEquals(String.format(add.getString(R.string.error_invalid_email_not_valid), "nobody@"), String.valueOf(email.getError()));
        email.setText("nobody@example.com");
        add.findViewById(R.id.btn_add).performClick();
        // A well-formed but unknown address gets the not-found error, and the test waits for it to
        // appear.
        Robo.until(() -> add.getString(R.string.error_email_not_found).equals(String.valueOf(email.getError())));
        // The mixed-case address must still find Ann, whose key was encoded from lower case.
        email.setText("Ann@Example.com");
        add.findViewById(R.id.btn_add).performClick();
        Robo.until(add::isFinishing);
        // The request is stored in Ann's friend list under Bob's key with waitForAccess set to
        // true, and a push for Ann is queued.
        assertEquals(Boolean.TRUE, Robo.value("userFriends/" + ANN + "/" + BOB + "/waitForAccess"));
        Robo.until(() -> !AppBackend.pushes.isEmpty());

        signOut();
        signIn("ann@example.com");
        deliverPushes();
        // Ann gets the push only after she signs in. It is posted as a notification tagged with
        // Bob's key, and it opens a FriendAccessDialog on her main screen.
        Robo.until(() -> shadowOf(notifications()).getNotification("com.ixlenor.listok.notify.friend." + BOB, 2) != null);
        Dialog confirm = Robo.dialog(main, "FriendAccessDialog");
        Robo.press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Confirming sets confirmByFriend on Bob's entry for Ann and removes waitForAccess from
        // Ann's entry for Bob.
        Robo.until(() -> Boolean.TRUE.equals(Robo.value("userFriends/" + BOB + "/" + ANN + "/confirmByFriend")));
        assertNull(Robo.value("userFriends/" + ANN + "/" + BOB + "/waitForAccess"));
    }

    /**
     * Ann's list, set by friendsWithAList; forList builds screen intents for it.
     */
    private UserList list;

    /** Ann and Bob, friends already, and Ann's list "Party"; Ann is signed in at the end. */
    private void friendsWithAList() throws Exception {
        signUp("Ann", "ann@example.com");
        // Each profile is captured while its owner is signed in. It is then written into the other
        // account's friend list with confirmByFriend set to true, which skips the request and
        // confirm steps.
        Map<String, Object> ann = App.user.toMap();
        signOut();
        signUp("Bob", "bob@example.com");
        Map<String, Object> bob = App.user.toMap();
        ann.put("confirmByFriend", true);
        bob.put("confirmByFriend", true);
        Robo.write("userFriends/" + BOB + "/" + ANN, ann);
        Robo.write("userFriends/" + ANN + "/" + BOB, bob);
        signOut();
        signIn("ann@example.com");
        // Ann is signed in when Robo.ownList runs, so Party is her list; the tests find it as l1
        // under shopEN.
        list = Robo.ownList("Party");
    }


    private Intent forList(Class<?> screen) {
        return Robo.forList(screen, list);
    }

    /**
     * Searches the view tree depth first for a ShowcaseView.
     */
    private static boolean showsShowcase(View view) {
        if (view instanceof ShowcaseView) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsShowcase(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void aListIsSharedWithAFriendWhoBecomesAMember() throws Exception {
        friendsWithAList();
        ShareListActivity share = Robolectric.buildActivity(ShareListActivity.class, forList(ShareListActivity.class)).setup().get();
        // The share screen must show its tour as soon as it opens.
        assertTrue(showsShowcase(share.getWindow().getDecorView()));
        ListView friends = share.findViewById(R.id.list_view_friends_share);
        // Bob is Ann's only friend, so exactly one row is expected.
        Robo.until(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        View row = Robo.row(friends, 0);
        Robo.idle();
        // Toggling sharing on copies the list into Bob's shareShop branch under the same id l1,
        // records Bob under sharedWith for Ann's list, and gives Bob a shareShop shop.
        row.findViewById(R.id.button_toggle_share).performClick();
        Robo.until(() -> Robo.value("userLists/" + BOB + "/shareShop/l1") != null);
        assertEquals("Party", Robo.value("userLists/" + BOB + "/shareShop/l1/listName"));
        assertTrue(Robo.value("sharedWith/" + ANN + "/shopEN/l1/" + BOB) != null);
        assertTrue(Robo.value("userShops/" + BOB + "/EN/shareShop") != null);

        MembersActivity members = Robolectric.buildActivity(MembersActivity.class, forList(MembersActivity.class)).setup().get();
        ListView memberRows = members.findViewById(R.id.list_view_friends_share);
        // The members are Ann and Bob, so two rows are expected.
        Robo.until(() -> memberRows.getAdapter() != null && memberRows.getAdapter().getCount() == 2);

        View again = Robo.row(friends, 0);
        Robo.idle();
        // A second toggle unshares the list: Bob's copy is removed and the member rows drop to
        // one.
        again.findViewById(R.id.button_toggle_share).performClick();
        Robo.until(() -> Robo.value("userLists/" + BOB + "/shareShop/l1") == null);
        Robo.until(() -> memberRows.getAdapter().getCount() == 1);

        // Drains the intents started so far, so the two counted below can only come from deleting
        // the list.
        while (Robo.nextStarted(300) != null) {
            // screens started so far
        }
        // Deleting Ann's list in the database must produce two intents, each starting MainActivity
        // with both NEW_TASK and CLEAR_TASK.
        Robo.write("userLists/" + ANN + "/shopEN/l1", null);
        for (int screen = 0; screen < 2; screen++) {
            Intent main = Robo.nextStarted(5000);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        }
    }

    @Test
    public void aPendingInviteShowsItsButtonsInARecycledRow() throws Exception {
        signUp("Ann", "ann@example.com");
        // Bob is a confirmed friend and Cy a pending one. Both are written straight into Ann's
        // friend list without either being signed up.
        Map<String, Object> bob = new UserProfile("Bob", BOB, "EN", false, 0.0, "$").toMap();
        bob.put("confirmByFriend", true);
        Map<String, Object> cy = new UserProfile("Cy", AppUtils.encodeKey("cy@example.com"), "EN", false, 0.0, "$").toMap();
        cy.put("waitForAccess", true);
        Robo.write("userFriends/" + ANN + "/" + BOB, bob);
        Robo.write("userFriends/" + ANN + "/" + cy.get("email"), cy);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView rows = friends.findViewById(R.id.list_view_friends_share);
        Robo.until(() -> rows.getAdapter().getCount() == 2);
        View confirmed = Robo.row(rows, 0);
        assertEquals(View.GONE, confirmed.findViewById(R.id.layoutBtns).getVisibility());
        // Row 0 is the confirmed friend with its buttons hidden. Passing that same view as the
        // convertView for row 1 checks that a reused row shows the buttons again for a pending
        // invite.
        View pending = rows.getAdapter().getView(1, confirmed, rows);
        assertEquals(View.VISIBLE, pending.findViewById(R.id.layoutBtns).getVisibility());
    }

    @Test
    public void aChatOpenedBeforeItsListEntryArrivesSendsAndItsRowsResetTheirPicture() throws Exception {
        friendsWithAList();
        // LIST_ID is overridden to l2, which has no list entry, and sending must still write the
        // chat under Ann's shopEN/l2.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, forList(ChatActivity.class).putExtra("LIST_ID", "l2")).setup().get();
        Robo.idle();
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Hello");
        chat.findViewById(R.id.sendBtn).performClick();
        Robo.until(() -> Robo.value("chat/" + ANN + "/shopEN/l2") != null);

        UserProfile noPicture = new UserProfile("Bob", BOB, "EN", false, 0.0, "$");
        // A hand-built adapter with two of Bob's messages: the first has no profile, and the
        // second has a profile with no picture.
        MessageAdapter adapter = new MessageAdapter(chat, Arrays.asList(new MessageItem("m1", BOB, false, "Bob", "a", null, "", 1),
                new MessageItem("m2", BOB, false, "Bob", "b", noPicture, "", 1)));
        ListView messages = chat.findViewById(R.id.lv_messages);
        View row = adapter.getView(0, null, messages);
        ImageView logo = row.findViewById(R.id.mes_logo);
        // A bitmap placed in the first row's logo must be replaced by the default person icon when
        // that row is reused for the second message.
        logo.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        adapter.getView(1, row, messages);
        assertEquals(R.drawable.ic_person_white_24dp, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    private static Intent opens(android.app.Notification notification) {
        // Reads the notification's content PendingIntent through its shadow to get the intent it
        // opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void chatMessagesAndListChangesReachTheOtherMemberAsNotices() throws Exception {
        friendsWithAList();
        // Sharing is seeded directly: Bob's friend entry is copied into sharedWith, and Ann's list
        // is copied into Bob's shareShop branch.
        Robo.write("sharedWith/" + ANN + "/shopEN/l1/" + BOB, ((Map<?, ?>) Robo.value("userFriends/" + ANN + "/" + BOB)));
        Robo.write("userLists/" + BOB + "/shareShop/l1", list.toMap());

        ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class, forList(ChatActivity.class)).setup();
        ChatActivity chat = chatScreen.get();
        Robo.idle();
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Bring the cake");
        chat.findViewById(R.id.sendBtn).performClick();
        Robo.until(() -> Robo.value("chat/" + ANN + "/shopEN/l1") != null && !AppBackend.pushes.isEmpty());
        // Sending queues a push and adds a newMesMap entry to Bob's userChats for the list.
        assertTrue(Robo.value("userChats/" + BOB + "/EN/l1/newMesMap") != null);

        // The broadcast receives the extras that a list change carries, and must queue a second
        // push for the emails in jsonEmails, which here is only Bob's key.
        ListChangedBroadcast notice = new ListChangedBroadcast();
        notice.onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("USER_NAME", "Ann").putExtra("LIST_ID", "l1")
                .putExtra("ENCODED_EMAIL", ANN).putExtra("SHOP_ID", "shopEN").putExtra("TIMESTAMP", "1")
                .putExtra("jsonEmails", "[\"" + BOB + "\"]"));
        Robo.until(() -> AppBackend.pushes.size() == 2);
        chatScreen.pause().stop().destroy();

        signOut();
        signIn("bob@example.com");
        deliverPushes();
        // Once Bob signs in and the pushes are delivered, the chat notice and the list-change
        // notice are each posted under their own tag and id, and each opens its own screen.
        Robo.until(() -> shadowOf(notifications()).getNotification("com.ixlenor.listok.notify.chat.l1", 1) != null
                && shadowOf(notifications()).getNotification("com.ixlenor.listok.notify.listchange.l1", 3) != null);
        android.app.Notification chatNotice = shadowOf(notifications()).getNotification("com.ixlenor.listok.notify.chat.l1", 1);
        assertEquals(ChatActivity.class.getName(), opens(chatNotice).getComponent().getClassName());
        android.app.Notification listNotice = shadowOf(notifications()).getNotification("com.ixlenor.listok.notify.listchange.l1", 3);
        assertEquals(ListActiveActivity.class.getName(), opens(listNotice).getComponent().getClassName());

        ChatActivity read = Robolectric.buildActivity(ChatActivity.class, forList(ChatActivity.class)).setup().get();
        ListView messages = read.findViewById(R.id.lv_messages);
        // Opening the chat as Bob shows the single message, and the wait below requires Bob's key
        // to appear in that message's seen map.
        Robo.until(() -> messages.getAdapter().getCount() == 1);
        assertEquals("Bring the cake", ((TextView) Robo.row(messages, 0).findViewById(R.id.mes_text)).getText().toString());
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) Robo.value("chat/" + ANN + "/shopEN/l1")).values().iterator().next();
        Robo.until(() -> {
            Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) Robo.value("chat/" + ANN + "/shopEN/l1")).values().iterator().next();
            return message.get("seen") != null && ((Map<?, ?>) message.get("seen")).containsKey(BOB);
        });
        assertTrue(sent.get("text").equals("Bring the cake"));
    }

    private static ShowcaseView showcase(View view) {
        if (view instanceof ShowcaseView) return (ShowcaseView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theListScreensTourShowsTheMembersThenTheCatalogueOnce() throws Exception {
        friendsWithAList();
        ListActiveActivity screen = Robolectric.buildActivity(ListActiveActivity.class, forList(ListActiveActivity.class)).setup().get();
        View decor = screen.getWindow().getDecorView();
        // Each check runs a layout pass at 480 by 800 and fires the global layout listeners, and
        // it repeats until a ShowcaseView is in the tree.
        Robo.until(() -> {
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            decor.getViewTreeObserver().dispatchOnGlobalLayout();
            return showcase(decor) != null;
        });
        ShowcaseView tour = showcase(decor);
        android.widget.Button next = null;
        // next ends up as the last Button child of the tour view; if there were none it would stay
        // null.
        for (int i = 0; i < tour.getChildCount(); i++) if (tour.getChildAt(i) instanceof android.widget.Button) next = (android.widget.Button) tour.getChildAt(i);
        // Two clicks step through the tour's two stops, after which LA_SHOWCASE must be stored as
        // false.
        next.performClick();
        next.performClick();
        Robo.idle();
        assertTrue(!android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("LA_SHOWCASE", true));
    }
}
