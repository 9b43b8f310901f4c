/*
 * Drives the open-list screen, ListActiveActivity, under Robolectric for list l1 in shopEN, owned
 * by the anonymously signed-in user. Tests call openList first to set me and list. They then write
 * items and categories with item and category while the screen isn't open, and only then call show
 * to build the activity through its controller. Page 0 of the pager holds the list's rows and page
 * 1 the catalogue. rows, row and rowsText read page 0's adapter, and catalogue switches to page 1.
 * tap, select and action act like a user would, and results are checked by reading database paths
 * back with Robo.value.
 */
package com.ixlenor.listok;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ActiveListFragment;
import com.ixlenor.listok.ui.activity_active_list.AllItemsFragment;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_active_list.a.ActiveListAdapter;
import com.ixlenor.listok.ui.activity_active_list.dialogs.AddProductDialog;
import com.ixlenor.listok.ui.activity_list_editor.ListEditorActivity;
import com.ixlenor.listok.ui.activity_voice_input.VoiceInput_Activity;
import com.ixlenor.listok.ui.sharing.change_notification.ListChangedBroadcast;
import com.ixlenor.listok.ui.activity_active_list.fragments.CopySelectedItemsService;
import com.ixlenor.listok.ui.activity_active_list.items2.PlaceholderRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ProductRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The open-list screen: its items, checking them off, selections and the catalogue page. */
public class OpenListTest extends AppTest {

    /**
     * The signed-in user's encoded email, set by openList. Every path below starts with it, so
     * openList must run before item or category.
     */
    private String me;
    private UserList list;
    private ListActiveActivity screen;
    /**
     * Kept so tests can pause, stop or destroy the screen and check what was saved on the way out.
     */
    private ActivityController<ListActiveActivity> controller;


    private void item(String key, String category, double count, double price, boolean bought) {
        // The total is count × price. boughtBy is set to me only for bought items, as a real
        // check-off would do.
        Product product = new Product(key, "", price, count * price, category, 0, count, "kg", bought, "me", bought ? me : null);
        Robo.write("listItems/" + me + "/shopEN/l1/" + key, product.toMap());
    }

    private void openList() throws Exception {
        Robo.signInAnonymously();
        me = App.encodedEmail;
        list = Robo.ownList("Weekend");
    }

    private void show() throws Exception {
        controller = Robolectric.buildActivity(ListActiveActivity.class, Robo.forList(ListActiveActivity.class, list)).setup();
        screen = controller.get();
        // Lets posted setup work finish before tests read the fragments.
        Robo.idle();
    }

    private ActiveListFragment items() {
        // The tag that FragmentPagerAdapter gives the fragment at page 0 of the pager.
        return (ActiveListFragment) screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private ListView rows() {
        return items().getView().findViewById(R.id.list);
    }

    private String row(int position) {
        Object row = rows().getAdapter().getItem(position);
        // Headers are shown in brackets so a whole list reads as one string, for example "[Fruit]
        // Apricot Carrot".
        return row instanceof PlaceholderRow ? "[" + ((PlaceholderRow) row).name + "]" : ((ProductRow) row).product.getName();
    }

    private String rowsText() {
        StringBuilder text = new StringBuilder();
        // Puts a space between rows but none after the last one.
        for (int i = 0; i < rows().getAdapter().getCount(); i++) text.append(row(i)).append(i + 1 < rows().getAdapter().getCount() ? " " : "");
        return text.toString();
    }

    private String text(int id) {
        return ((TextView) items().getView().findViewById(id)).getText().toString();
    }

    private void category(String key, String name, long position) {
        HashMap<String, Object> positions = new HashMap<>();
        positions.put("shopEN", position);
        // The position is stored per shop, here for shopEN only, and it orders the category
        // headers.
        Robo.write("userCategories/" + me + "/EN/" + key, new Category(name, 0xff2e7d32, positions).toMap());
    }

    @Test
    public void theListShowsItsItemsGroupedInTheShopsCategoryOrderWithTheCartAndTotalsWithTax() throws Exception {
        openList();
        Map<String, Object> profile = new HashMap<>();
        profile.put("catsDisable", false);
        profile.put("taxEnable", true);
        profile.put("taxRate", 10.0);
        // Turns categories on and sets a 10% tax in the user's profile. The wait below makes sure
        // the app has loaded the change before items are shown.
        FirebaseDatabase.getInstance(App.database).getReference("users/" + me).updateChildren(profile);
        Robo.until(() -> App.user != null && !App.user.isCatsDisable());
        category("fruit", "Fruit", 0);
        category("dairy", "Dairy", 1);
        for (String fruit : new String[]{"Apricot", "Carrot", "Garlic"}) item(fruit, "fruit", 1, 1, false);
        item("Basil", "dairy", 1, 1, false);
        item("Flour", "dairy", 2, 0.5, false);
        item("Dill", "none", 1, 1, false);
        // Dill's category "none" and Honey's null category both end up under the no-category
        // header.
        item("Honey", null, 1, 1, false);
        // Eggplant is fruit but bought, so it is expected under the in-cart header after the other
        // groups.
        item("Eggplant", "fruit", 1, 3, true);
        show();
        // 12 rows: eight items plus four headers (Fruit, Dairy, no category, in cart).
        Robo.until(() -> rows().getAdapter().getCount() == 12);
        assertEquals("[Fruit] Apricot Carrot Garlic [Dairy] Basil Flour [" + screen.getString(R.string.no_category_str) + "] Dill Honey ["
                + screen.getString(R.string.in_cart) + "] Eggplant", rowsText());
        // The subtotal counts bought items too: three fruits at 1, Basil 1, Flour 2 × 0.5 = 1,
        // Dill 1, Honey 1 and Eggplant 3, making 10. Tax at 10% is 1, so the total is 11.
        assertEquals("10.00 $", text(R.id.tvSubtotal));
        assertEquals("1.00 $", text(R.id.tvTax));
        assertEquals("11.00 $", text(R.id.tvTotal));
    }

    private View laidOut(int position) {
        ListView rows = rows();
        // A ListView creates its child views only once it is measured and laid out. At 4000 px
        // tall every row fits, so the wanted row is among the children.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        // Children are indexed from the first visible position, not from position 0 of the
        // adapter.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    private void tap(int position) {
        // A tap checks the item off. While a selection is active, it instead adds the row to the
        // selection, as the selection test shows.
        rows().performItemClick(laidOut(position), position, rows().getAdapter().getItemId(position));
    }

    private void action(int id) throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The menu item may not exist right after show, so the test waits for it before triggering
        // it.
        Robo.until(() -> toolbar.getMenu().findItem(id) != null);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private void showMilkBreadAndTea() throws Exception {
        openList();
        // All three items have category "0". The taps below expect the rows in the order Bread,
        // Milk, Tea.
        item("Milk", "0", 2, 1.5, false);
        item("Bread", "0", 1, 2, false);
        item("Tea", "0", 1, 3, false);
        show();
        Robo.until(() -> rows().getAdapter().getCount() == 3);
    }

    @Test
    public void itemsAreCheckedOffRestoredAndDeleted() throws Exception {
        showMilkBreadAndTea();
        // Row 0 is Bread. Checking it off writes bought, and boughtBy set to me.
        tap(0);
        Robo.until(() -> Boolean.TRUE.equals(Robo.value("listItems/" + me + "/shopEN/l1/Bread/bought")));
        assertEquals(me, Robo.value("listItems/" + me + "/shopEN/l1/Bread/boughtBy"));
        // A checked item moves under the in-cart header at the end.
        Robo.until(() -> rowsText().endsWith("[" + screen.getString(R.string.in_cart) + "] Bread"));

        action(R.id.action_restore_all);
        Robo.until(() -> Boolean.FALSE.equals(Robo.value("listItems/" + me + "/shopEN/l1/Bread/bought")));
        // Restoring clears boughtBy as well as bought.
        assertNull(Robo.value("listItems/" + me + "/shopEN/l1/Bread/boughtBy"));

        // With nothing bought the header is gone, so there are three rows again.
        Robo.until(() -> rows().getAdapter().getCount() == 3);
        // Row 2 is Tea.
        tap(2);
        Robo.until(() -> Boolean.TRUE.equals(Robo.value("listItems/" + me + "/shopEN/l1/Tea/bought")));
        action(R.id.action_delete_bought_items);
        Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/l1/Tea") == null);
        // Only the bought Tea was deleted, so Bread and Milk remain.
        assertEquals(2, ((Map<?, ?>) Robo.value("listItems/" + me + "/shopEN/l1")).size());

        action(R.id.action_delete_all_items);
        Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/l1") == null);
    }

    @Test
    public void aRowReboundBeforeItsBuyerIsReadShowsOnlyItsOwnItem() throws Exception {
        openList();
        // A profile for friend, who is set as Bread's buyer below, so a lookup of the buyer has
        // data to return.
        Robo.write("users/friend", new UserProfile("Fay", "friend", "EN", false, 0.0, "$").toMap());
        item("Milk", "0", 1, 1, false);
        Robo.write("listItems/" + me + "/shopEN/l1/Bread", new Product("Bread", "", 2, 2, "0", 0, 1, "kg", true, "me", "friend").toMap());
        show();
        // Three rows: Milk, the in-cart header and Bread.
        Robo.until(() -> rows().getAdapter().getCount() == 3);
        View row = Robo.row(rows(), 2);
        // Rebinds Bread's row view to Milk at position 0. After idle the description must stay
        // hidden, so a buyer name read for Bread may not show on Milk's row.
        rows().getAdapter().getView(0, row, rows());
        Robo.idle();
        assertEquals(View.GONE, row.findViewById(R.id.itemDescr).getVisibility());
    }

    @Test
    public void anItemCheckedJustBeforeLeavingIsStillSaved() throws Exception {
        showMilkBreadAndTea();
        tap(0);
        // The check-off is tapped and the screen is torn down at once. The write is still expected
        // to arrive.
        controller.pause().stop().destroy();
        Robo.until(() -> Boolean.TRUE.equals(Robo.value("listItems/" + me + "/shopEN/l1/Bread/bought")));
    }

    private void select(int position) {
        // A long click starts a selection with this row.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), laidOut(position), position, rows().getAdapter().getItemId(position));
    }

    @Test
    public void selectedItemsAreCopiedToANewListAndDeleted() throws Exception {
        showMilkBreadAndTea();
        select(0);
        tap(1);
        // Two items are selected: Bread from the long click and Milk from the tap.
        assertEquals(2, ((ActiveListAdapter) rows().getAdapter()).selectedItems.size());

        action(R.id.action_selected_copy);
        // Copying opens a footer fragment that lists target lists for the chosen shop.
        Robo.until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.footerFragmentContainer) != null);
        View footer = screen.getSupportFragmentManager().findFragmentById(R.id.footerFragmentContainer).getView();
        ListView targets = footer.findViewById(R.id.listView);
        Spinner shops = footer.findViewById(R.id.shopSelector);
        Robo.until(() -> shops.getCount() > 0);
        // Picks the first shop through the listener so the target list fills right away.
        shops.getOnItemSelectedListener().onItemSelected(shops, null, 0, 0);
        Robo.idle();
        // The single target row leads to a new list, as the size of 2 awaited below shows.
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(null, 0, 0);
        Intent copy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started first. They are skipped until the copy service's
        // intent turns up.
        while (copy.getComponent() == null || !copy.getComponent().getClassName().endsWith("CopySelectedItemsService")) {
            copy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Robolectric doesn't run started services by itself, so the copy service is built here
        // and given the intent.
        Robolectric.buildService(CopySelectedItemsService.class, copy).create().startCommand(0, 1);
        Robo.until(() -> ((Map<?, ?>) Robo.value("userLists/" + me + "/shopEN")).size() == 2);
        String copied = null;
        // The new list's key is whichever key isn't l1.
        for (Object key : ((Map<?, ?>) Robo.value("userLists/" + me + "/shopEN")).keySet()) if (!"l1".equals(key)) copied = (String) key;
        String target = copied;
        Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/" + target) != null
                && ((Map<?, ?>) Robo.value("listItems/" + me + "/shopEN/" + target)).size() == 2);
        // The copy keeps Milk's count of 2.
        assertEquals(2.0, ((Number) Robo.value("listItems/" + me + "/shopEN/" + target + "/Milk/count")).doubleValue(), 0);

        // Row 2 is Tea. Only Tea is expected to be deleted, so the earlier selection must be over
        // by now.
        select(2);
        action(R.id.action_selected_delete);
        Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/l1/Tea") == null);
        assertEquals(2, ((Map<?, ?>) Robo.value("listItems/" + me + "/shopEN/l1")).size());
    }

    private ListView catalogue() throws Exception {
        screen.pager.setCurrentItem(1);
        Robo.idle();
        // Page 1 of the pager, found under the same tag pattern as page 0.
        AllItemsFragment page = (AllItemsFragment) screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        return page.getView().findViewById(R.id.list);
    }

    private String catalogueKey(ListView rows, int position) {
        return ((ParcelableProductRow) rows.getAdapter().getItem(position)).getKey();
    }

    @Test
    public void theCatalogueAddsItemsCountsThemAndRemovesThem() throws Exception {
        openList();
        show();
        // The catalogue starts with the entries already in userItems after sign-in, so the
        // expected row count is read from there rather than fixed.
        int starters = ((Map<?, ?>) Robo.value("userItems/" + me + "/EN")).size();
        ListView rows = catalogue();
        Robo.until(() -> rows.getAdapter().getCount() == starters);
        String key = catalogueKey(rows, 0);
        String path = "listItems/" + me + "/shopEN/l1/" + key;
        // A click on a catalogue row adds that product to l1. The same click later removes it
        // again.
        rows.performItemClick(null, 0, 0);
        Robo.until(() -> Robo.value(path) != null);

        Robo.row(rows, 0).findViewById(R.id.btnPlus).performClick();
        View row = Robo.row(rows, 0);
        row.findViewById(R.id.btnPlus).performClick();
        row.findViewById(R.id.btnPlus).performClick();
        row.findViewById(R.id.btnMinus).performClick();
        // The count is awaited only after pause, so the plus and minus clicks are expected to be
        // saved by then, ending at 2.
        controller.pause();
        Robo.until(() -> Robo.value(path + "/count") != null && ((Number) Robo.value(path + "/count")).intValue() == 2);
        controller.resume();

        Robo.until(() -> rows.getAdapter().getCount() == starters);
        rows.performItemClick(null, 0, 0);
        Robo.until(() -> Robo.value(path) == null);
    }

    @Test
    public void theCatalogueIsSearchedSortedAndFilteredToFavourites() throws Exception {
        openList();
        show();
        int starters = ((Map<?, ?>) Robo.value("userItems/" + me + "/EN")).size();
        ListView rows = catalogue();
        Robo.until(() -> rows.getAdapter().getCount() == starters);
        String favourite = catalogueKey(rows, 1);
        // A long click on a catalogue row marks it as a favourite in userItems.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        Robo.until(() -> Boolean.TRUE.equals(Robo.value("userItems/" + me + "/EN/" + favourite + "/favorite")));

        // The favourite action filters the rows to favourites, and pressing it again shows all of
        // them.
        action(R.id.action_favorite);
        Robo.until(() -> rows.getAdapter().getCount() == 1);
        assertEquals(favourite, catalogueKey(rows, 0));
        action(R.id.action_favorite);
        Robo.until(() -> rows.getAdapter().getCount() == starters);

        String first = ((ParcelableProductRow) rows.getAdapter().getItem(0)).product.getName();
        android.view.MenuItem search = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        android.widget.TextView searchText = searchView.findViewById(R.id.search_src_text);
        assertEquals(screen.getString(R.string.search_hint), searchText.getHint().toString());
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT, searchText.getInputType() & android.text.InputType.TYPE_MASK_CLASS);
        // The first three letters of the first name narrow the rows, but that product stays first.
        searchView.setQuery(first.substring(0, 3), true);
        Robo.until(() -> rows.getAdapter().getCount() < starters);
        assertEquals(first, ((ParcelableProductRow) rows.getAdapter().getItem(0)).product.getName());
        // A query that matches nothing empties the list. Collapsing the search then restores every
        // row.
        searchView.setQuery("zzqx", true);
        Robo.until(() -> rows.getAdapter().getCount() == 0);
        Robo.idle();
        search.collapseActionView();
        Robo.until(() -> rows.getAdapter().getCount() == starters);

        action(R.id.sort_category);
        // Sorting by category is saved as sortType 1 in preferences named after the user.
        assertEquals(1, screen.getSharedPreferences(me, 0).getInt("sortType", 0));
        Robo.idle();
        Map<?, ?> categories = (Map<?, ?>) Robo.value("userCategories/" + me + "/EN");
        long last = Long.MIN_VALUE;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row's category position for shopEN must not be below the previous row's.
            Map<?, ?> category = (Map<?, ?>) categories.get(((ParcelableProductRow) rows.getAdapter().getItem(i)).product.getCatId());
            long position = ((Number) ((Map<?, ?>) category.get("position")).get("shopEN")).longValue();
            assertTrue(position >= last);
            last = position;
        }
    }

    @Test
    public void theAddDialogAddsNewProductsAndSpokenOnesAfterConfirming() throws Exception {
        openList();
        show();
        items().getView().findViewById(R.id.fab).performClick();
        AddProductDialog add = (AddProductDialog) Robo.fragment(screen, "AddItem_DialogFragment");
        Spinner units = add.getDialog().findViewById(R.id.selector_unit);
        Robo.until(() -> units.getCount() > 0);
        EditText name = add.getDialog().findViewById(R.id.edit_text_item_name);
        // A blank name. The add button is expected to save nothing, as the single item counted
        // later shows.
        name.setText(" ");
        add.getDialog().findViewById(R.id.btn_add).performClick();
        name.setText("Kiwi");
        ((EditText) add.getDialog().findViewById(R.id.etAmount)).setText("3");
        add.getDialog().findViewById(R.id.btn_add).performClick();
        Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/l1/Kiwi") != null);
        assertEquals(3.0, ((Number) Robo.value("listItems/" + me + "/shopEN/l1/Kiwi/count")).doubleValue(), 0);
        assertEquals(1, ((Map<?, ?>) Robo.value("listItems/" + me + "/shopEN/l1")).size());
        // The dialog stays open after adding, ready for more items.
        assertTrue(add.getDialog().isShowing());

        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new java.util.ArrayList<>(java.util.Collections.singletonList("lime " + screen.getString(R.string.voice_separator) + " figs")));
        // Fed straight into the dialog as a speech result. The confirmation screen is then
        // expected to start.
        add.onActivityResult(4, Activity.RESULT_OK, spoken);
        Intent confirm = Robo.nextStarted(5000);
        assertEquals(VoiceInput_Activity.class.getName(), confirm.getComponent().getClassName());
        VoiceInput_Activity voice = Robolectric.buildActivity(VoiceInput_Activity.class, confirm).setup().get();
        ListView spokenRows = voice.findViewById(R.id.list);
        Robo.until(() -> spokenRows.getAdapter().getCount() == 2);
        // Only the second entry, figs, is picked. After confirming, Figs is saved in the list and
        // the catalogue, and Lime is saved nowhere.
        spokenRows.performItemClick(null, 1, 1);
        voice.findViewById(R.id.fab).performClick();
        Robo.until(voice::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
        assertEquals("Figs", ((Map<?, ?>) Robo.value("listItems/" + me + "/shopEN/l1/Figs")).get("name"));
        assertNull(Robo.value("listItems/" + me + "/shopEN/l1/Lime"));
        assertEquals("Figs", ((Map<?, ?>) Robo.value("userItems/" + me + "/EN/Figs")).get("name"));
    }

    @Test
    public void withoutUnitsTheAddDialogAddsItemsWithoutAUnit() throws Exception {
        openList();
        // Removes the user's units, so there is no unit to choose.
        Robo.write("userUnits/" + me, null);
        show();
        items().getView().findViewById(R.id.fab).performClick();
        AddProductDialog add = (AddProductDialog) Robo.fragment(screen, "AddItem_DialogFragment");
        ((EditText) add.getDialog().findViewById(R.id.edit_text_item_name)).setText("Kiwi");
        add.getDialog().findViewById(R.id.btn_add).performClick();
        Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/l1/Kiwi") != null);
        assertEquals("", Robo.value("listItems/" + me + "/shopEN/l1/Kiwi/unit"));
        add.onActivityResult(4, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new java.util.ArrayList<>(java.util.Collections.singletonList("lime " + screen.getString(R.string.voice_separator) + " figs"))));
        // The voice confirmation gets an empty UNIT extra too.
        assertEquals("", Robo.nextStarted(5000).getStringExtra("UNIT"));
    }

    @Test
    public void theEditDialogChangesAnItemAndARenameKeepsItsPicture() throws Exception {
        openList();
        item("Milk", "0", 1, 1, false);
        Robo.write("userItems/" + me + "/EN/Milk", new Product("Milk", "0", "kg").toUserItemsMap());
        Map<String, Object> picture = new HashMap<>();
        picture.put("iName", "milk.png");
        // A picture entry for Milk, expected to move with the rename.
        Robo.write("pImages/" + me + "/EN/Milk", picture);
        show();
        Robo.until(() -> rows().getAdapter().getCount() == 1);
        Robo.row(rows(), 0).findViewById(R.id.more_btn).performClick();
        Robo.menu(R.id.action_edit);
        Dialog edit = Robo.dialog(screen, "EditItem_DialogFragment");
        Robo.until(() -> ((Spinner) edit.findViewById(R.id.selector_unit)).getCount() > 0);
        ((EditText) edit.findViewById(R.id.edit_text_item_name)).setText("Oat drink");
        ((EditText) edit.findViewById(R.id.etAmount)).setText("2");
        ((EditText) edit.findViewById(R.id.etPrice)).setText("1.25");
        ((EditText) edit.findViewById(R.id.etDescription)).setText("barista");
        Robo.idle();
        // 2 × 1.25 shows as a total containing 2.5 before saving.
        assertTrue(((TextView) edit.findViewById(R.id.tvTotal)).getText().toString().contains("2.5"));
        edit.findViewById(R.id.fab).performClick();
        String path = "listItems/" + me + "/shopEN/l1/";
        Robo.until(() -> Robo.value(path + "Oat drink") != null);
        Map<?, ?> saved = (Map<?, ?>) Robo.value(path + "Oat drink");
        assertEquals(2.5, ((Number) saved.get("totalP")).doubleValue(), 0);
        assertEquals("barista", saved.get("descr"));
        // The rename saves the item under the new name as its key and removes the old node.
        assertNull(Robo.value(path + "Milk"));
        assertEquals("milk.png", Robo.value("pImages/" + me + "/EN/Oat drink/iName"));
        // The picture moves to the new key as well.
        assertNull(Robo.value("pImages/" + me + "/EN/Milk"));
    }

    @Test
    public void leavingAChangedListSchedulesTheMembersNotice() throws Exception {
        openList();
        Map<String, Object> friend = App.user.toMap();
        // A second member entry. The screen is expected to list two members, the owner and friend.
        friend.put("email", "friend");
        Robo.write("sharedWith/" + me + "/shopEN/l1/friend", friend);
        item("Milk", "0", 1, 1, false);
        show();
        Robo.until(() -> rows().getAdapter().getCount() == 1 && screen.members.size() == 2);
        // Restoring all counts as a change, so leaving schedules a notice.
        action(R.id.action_restore_all);
        controller.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        Robo.until(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's PendingIntent targets ListChangedBroadcast, with the list id and the
        // members' emails.
        Intent notice = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ListChangedBroadcast.class.getName(), notice.getComponent().getClassName());
        assertEquals("l1", notice.getStringExtra("LIST_ID"));
        assertTrue(notice.getStringExtra("jsonEmails").contains("friend"));
        // Leaving also writes tsView on the user's list entry.
        assertTrue(Robo.value("userLists/" + me + "/shopEN/l1/tsView") != null);
    }

    @Test
    public void theListEditorsTextReplacesTheItems() throws Exception {
        openList();
        item("Milk", "0", 1, 1, false);
        show();
        catalogue();
        Robo.until(() -> rows().getAdapter().getCount() == 1);
        screen.pager.setCurrentItem(0);
        action(R.id.action_list_editor);
        Intent edit = Robo.nextStarted(1000);
        assertEquals(ListEditorActivity.class.getName(), edit.getComponent().getClassName());
        ListEditorActivity editor = Robolectric.buildActivity(ListEditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.textData)).setText("Milk : 2\nKiwi : 3");
        editor.findViewById(R.id.fab).performClick();
        // The editor's result is handed to the list screen here, because Robolectric doesn't pass
        // it between the two activities.
        shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        String path = "listItems/" + me + "/shopEN/l1/";
        Robo.until(() -> Robo.value(path + "Kiwi") != null);
        // Milk's count is replaced by 2, and Kiwi is added with 3.
        assertEquals(2.0, ((Number) Robo.value(path + "Milk/count")).doubleValue(), 0);
        assertEquals(3.0, ((Number) Robo.value(path + "Kiwi/count")).doubleValue(), 0);
    }
}
