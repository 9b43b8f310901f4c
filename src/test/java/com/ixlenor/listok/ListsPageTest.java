/*
 * Drives the main screen's lists page through Robolectric and checks both what the rows show and
 * what lands under database paths such as userLists, listItems and sharedWith. Each test calls
 * open first. open signs in anonymously and keeps the activity and its DragSortListView in the
 * shared fields that newList, name, key, text and menu all read. newList goes through the floating
 * button and the add dialog, then waits for the adapter to grow by one, so later steps can index
 * the new row at once. Data the UI doesn't create is written straight to the database with
 * Robo.write and read back with Robo.value.
 */
package com.ixlenor.listok;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;
import com.mobeta.android.dslv.DragSortListView;
import com.ixlenor.listok.ui.activity_main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists page of the main screen. */
public class ListsPageTest extends AppTest {

    /**
     * Set by open. Every helper below needs it, so open must run first in each test.
     */
    private MainActivity main;
    private DragSortListView lists;

    private void newList(String name) throws Exception {
        // The count is taken before the click so the wait below knows when exactly one new row has
        // arrived, whatever rows were there already.
        int count = lists.getAdapter().getCount();
        main.fab.performClick();
        Dialog dialog = Robo.dialog(main, "AddList_DialogFragment");
        ((EditText) dialog.findViewById(R.id.edit_text_list_name)).setText(name);
        Robo.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Waiting for count + 1 rather than a fixed number lets newList be called repeatedly. The
        // tests then read the newest list at position 0.
        Robo.until(() -> lists.getAdapter().getCount() == count + 1);
    }

    private void open() throws Exception {
        main = Robo.signInAnonymously();
        lists = main.findViewById(R.id.lvLists);
    }

    @Test
    public void aNewListIsAddedAtTheTopAndOpens() throws Exception {
        open();
        newList("Weekend");
        // A blank name. The assertion below expects the default list name in its place.
        newList(" ");
        assertEquals(main.getString(R.string.new_list_default_name), name(0));
        // Position 1 is "Weekend", pushed down by the blank-named list added after it.
        lists.performItemClick(Robo.row(lists, 1), 1, 1);
        Intent opened = Robo.nextStarted(1000);
        assertEquals(ListActiveActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Weekend", ((com.ixlenor.listok.model.UserList) opened.getParcelableExtra("SHOPPING_LIST")).getListName());
        String me = App.encodedEmail;
        // The creator is expected to be recorded as a member of the new list under its own encoded
        // email.
        Map<?, ?> members = (Map<?, ?>) Robo.value("sharedWith/" + me + "/shopEN/" + opened.getStringExtra("LIST_ID"));
        assertTrue(members.containsKey(me));
    }

    private String name(int position) {
        return ((TextView) Robo.row(lists, position).findViewById(R.id.listName)).getText().toString();
    }

    /**
     * Reads the database key behind a row from the input adapter, since getAdapter returns the
     * list view's own wrapper.
     */
    private String key(int position) {
        return ((FirebaseListAdapter<?>) lists.getInputAdapter()).getKey(position);
    }


    /**
     * Only the count and the total are set and the price stays 0, so the send text and the copy
     * below can be traced from these two numbers.
     */
    private static Map<String, Object> item(String name, double count, double total) {
        return new Product(name, "", 0, total, "0", 0, count, "kg", false, "me", null).toMap();
    }

    private void menu(int position, int item) {
        Robo.row(lists, position).findViewById(R.id.more_btn).performClick();
        Robo.menu(item);
    }

    @Test
    public void aListIsRenamedSentAsTextAndCopiedToAnotherShop() throws Exception {
        open();
        newList("Party");
        // key(0) is the list just made, because new lists come first.
        String me = App.encodedEmail, id = key(0);
        Robo.write("listItems/" + me + "/shopEN/" + id + "/milk", item("Milk", 2, 3.5));
        Robo.write("userShops/" + me + "/EN/market", new Shop("Market", 1).toMap());
        Product stored = new Product("Milk", "0", "kg");
        // A per-shop price of 2.0 for "market", which the copy uses: 2 units × 2.0 gives the 4.0
        // total asserted at the end, in place of the 3.5 in the source list.
        stored.setpMap(new HashMap<>(Collections.singletonMap("market", 2.0)));
        Robo.write("userItems/" + me + "/EN/milk", stored.toUserItemsMap());

        menu(0, R.id.action_edit);
        Dialog rename = Robo.dialog(main, "EditList_DialogFragment");
        ((EditText) rename.findViewById(R.id.edit_text_list_name)).setText("BBQ");
        Robo.press(rename, DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> "BBQ".equals(name(0)));

        menu(0, R.id.action_send);
        Robo.press(Robo.dialog(main, "SendList_DialogFragment"), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = Robo.nextStarted(1000);
        // The shared text is the name, then the count and unit in brackets, then the total: Milk,
        // 2.0 kg, 3.5.
        assertEquals("Milk(2.0kg)-3.5\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        menu(0, R.id.action_copy);
        Dialog copy = Robo.dialog(main, "CopyList_DialogFragment");
        Spinner shops = copy.findViewById(R.id.shopSelector);
        // Two shops: Market, written above, and one more. Their order isn't fixed, so the next
        // line picks whichever position holds Market.
        Robo.until(() -> shops.getCount() == 2);
        shops.setSelection("Market".equals(shops.getItemAtPosition(0)) ? 0 : 1);
        Robo.press(copy, DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> Robo.value("userLists/" + me + "/market") != null);
        Map<?, ?> copied = (Map<?, ?>) Robo.value("userLists/" + me + "/market");
        String copyId = (String) copied.keySet().iterator().next();
        // The copy is named after the renamed list, BBQ, with the "(Copy)" suffix.
        assertEquals("BBQ(Copy)", ((Map<?, ?>) copied.get(copyId)).get("listName"));
        Robo.until(() -> Robo.value("listItems/" + me + "/market/" + copyId + "/milk") != null);
        assertEquals(4.0, ((Number) Robo.value("listItems/" + me + "/market/" + copyId + "/milk/totalP")).doubleValue(), 0);
    }

    private String text(int position, int view) {
        return ((TextView) Robo.row(lists, position).findViewById(view)).getText().toString();
    }

    @Test
    public void aListsRowAndItsMembersEntryCountTheBoughtItemsAndSumThePrices() throws Exception {
        open();
        newList("Weekend");
        String me = App.encodedEmail, id = key(0), items = "listItems/" + me + "/shopEN/" + id + "/";
        Robo.write("sharedWith/" + me + "/shopEN/" + id + "/friend", App.user.toMap());
        // A copy of the list under the friend's shareShop, so the test can check that totals are
        // pushed to members too.
        Robo.write("userLists/friend/shareShop/" + id, Robo.value("userLists/" + me + "/shopEN/" + id));
        Robo.write(items + "milk", item("Milk", 2, 3.5));
        Robo.write(items + "tea", item("Tea", 1, 1.25));
        Robo.write(items + "bread", item("Bread", 1, 2));
        // Bread is bought, so one of three items is bought and the row shows "1/3". The price sums
        // all three, bought or not: 3.5 + 1.25 + 2 = 6.75.
        Robo.write(items + "bread/bought", true);
        Robo.until(() -> "1/3".equals(text(0, R.id.listItems)));
        assertEquals("6.75 " + App.user.getCurrency(), text(0, R.id.listPrice));
        // The same figures are expected in the member's copy, as strings.
        assertEquals("1/3", Robo.value("userLists/friend/shareShop/" + id + "/goodsNumber"));
        assertEquals("6.75", Robo.value("userLists/friend/shareShop/" + id + "/listP"));
    }

    @Test
    public void aListIsDeletedAtOnceAloneButAfterConfirmingWhenShared() throws Exception {
        open();
        newList("Solo");
        newList("Family");
        // Family was created last, so it is at position 0 and Solo is at 1.
        String me = App.encodedEmail, family = key(0), solo = key(1);
        Robo.write("sharedWith/" + me + "/shopEN/" + family + "/friend", App.user.toMap());
        // Two members: the creator, added when the list was made, and the friend written above.
        // The list now counts as shared.
        Robo.until(() -> ((Map<?, ?>) Robo.value("sharedWith/" + me + "/shopEN/" + family)).size() == 2);

        // Solo has only its creator, so it is removed without a dialog.
        menu(1, R.id.action_remove);
        Robo.until(() -> lists.getAdapter().getCount() == 1);
        assertNull(Robo.value("userLists/" + me + "/shopEN/" + solo));

        // Family is shared, so removal waits for the confirmation dialog. Confirming also removes
        // its sharedWith node.
        menu(0, R.id.action_remove);
        Robo.press(Robo.dialog(main, "DeleteListConfirmDialog"), DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> lists.getAdapter().getCount() == 0);
        assertNull(Robo.value("sharedWith/" + me + "/shopEN/" + family));

        // A list written directly, with no sharedWith entry at all. Its removal is also expected
        // to need no confirmation.
        UserList bare = new UserList("Bare", "shopEN", "Shop", me, -1, new HashMap<>(Collections.singletonMap("timestamp", (Object) 1L)), "EN");
        Robo.write("userLists/" + me + "/shopEN/bare", bare.toMap());
        Robo.until(() -> lists.getAdapter().getCount() == 1);
        menu(0, R.id.action_remove);
        Robo.until(() -> lists.getAdapter().getCount() == 0);
    }

    @Test
    public void draggingOrdersTheLists() throws Exception {
        open();
        newList("First");
        newList("Second");
        assertEquals("Second", name(0));
        ((DragSortListView.DropListener) lists.getInputAdapter()).drop(0, 1);
        Robo.until(() -> "First".equals(name(0)));
    }

    @Test
    public void theSpinnerSwitchesToTheSharedShopWhereAListCanBeLeft() throws Exception {
        open();
        String me = App.encodedEmail;
        HashMap<String, Object> created = new HashMap<>();
        created.put("timestamp", 1L);
        UserList groceries = new UserList("Groceries", "shopF", "Corner shop", "friend", -1, created, "EN");
        Robo.write("userLists/" + me + "/shareShop/l1", groceries.toMap());
        Robo.write("sharedWith/friend/shopF/l1/" + me, App.user.toMap());
        // A shop entry keyed shareShop, which the spinner is expected to offer as its second
        // entry.
        Robo.write("userShops/" + me + "/EN/shareShop", new Shop("Shared", 9999).toMap());
        Robo.until(() -> main.shopAdapter.getCount() == 2);

        // The spinner's order isn't fixed, so the position holding shareShop is looked up.
        int shared = main.shopAdapter.getItem(0).key.equals("shareShop") ? 0 : 1;
        // Calls the listener directly with that position. The choice is expected to become
        // App.activeShop and to load that shop's lists.
        main.shopSpinner.getOnItemSelectedListener().onItemSelected(main.shopSpinner, null, shared, shared);
        assertEquals("shareShop", App.activeShop);
        Robo.until(() -> lists.getAdapter().getCount() == 1);
        assertEquals("Groceries", name(0));

        // Leaving removes the user's own entry under the owner's sharedWith node, and the list
        // drops from the page.
        menu(0, R.id.action_leave);
        Robo.until(() -> lists.getAdapter().getCount() == 0);
        assertNull(Robo.value("sharedWith/friend/shopF/l1/" + me));
    }

    @Test
    public void theRatingCardShowsWhereThePlayStoreIs() throws Exception {
        // An installed package named com.android.vending is what makes the rating card visible. It
        // must be installed before open builds the activity.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.appiraterCard).getVisibility());
    }
}
