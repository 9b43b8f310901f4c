/*
 * Tests the shops and categories pages of the main screen and the categories' order per shop,
 * signed in anonymously or as a new account. page switches the bottom navigation to one page and
 * leaves list pointing at that page's ListView once it has rows. text reads a row's label and menu
 * picks an item from a row's overflow menu. Whether ads show decides what adding a shop does, so
 * noAds first turns them off through the user's showAds field. Results are checked both in the
 * rows and in the database under the user's encoded email, held in me.
 */
package com.ixlenor.listok;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.ui.activity_categories_sort.CategoriesSortActivity;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.activity_main.shops.AddShopDialogFragment;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shops and categories pages of the main screen, and the categories' order per shop. */
public class ShopsAndCategoriesTest extends AppTest {

    private MainActivity main;
    private ListView list;
    private String me;

    private void page(int item) throws Exception {
        main = Robo.signInAnonymously();
        me = App.encodedEmail;
        // The current fragment is remembered so that the wait below ends only after the new
        // selection has replaced it.
        Fragment before = main.fragmentManager.findFragmentById(R.id.container);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        Robo.until(() -> main.fragmentManager.findFragmentById(R.id.container) != before);
        list = main.fragmentManager.findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        // list is the new page's listView, and the tests need at least one row in it.
        Robo.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    private void noAds() throws Exception {
        FirebaseDatabase.getInstance(App.database).getReference("users/" + me + "/showAds").setValue(false);
        // Writing showAds false to the user's record must turn App.showAds off.
        Robo.until(() -> !App.showAds);
    }

    private String text(int position, int id) {
        return ((TextView) Robo.row(list, position).findViewById(id)).getText().toString();
    }

    private void menu(int position, int item) throws Exception {
        android.view.View row = Robo.row(list, position);
        Robo.idle();
        row.findViewById(R.id.more_btn).performClick();
        Robo.menu(item);
    }

    @Test
    public void whileAdsShowANewShopNeedsTheUnpaidPurchase() throws Exception {
        page(R.id.nav_shops);
        // With ads on, the add button opens the GoPro dialog instead of the add-shop dialog.
        // Pressing buy adds no shop: EN keeps one shop and ads stay on.
        main.fab.performClick();
        Dialog goPro = Robo.dialog(main, "GoPro_DialogFragment");
        goPro.findViewById(R.id.btnBuy).performClick();
        Robo.idle();
        assertNull(main.getFragmentManager().findFragmentByTag("AddShop_DialogFragment"));
        assertEquals(1, ((Map<?, ?>) Robo.value("userShops/" + me + "/EN")).size());
        assertTrue(App.showAds);
    }

    @Test
    public void whileAdsShowAUserWithoutADefaultShopPicksOne() throws Exception {
        main = Robo.signUp("Dee", "dee@example.com", "secret1");
        me = App.encodedEmail;
        Robo.until(() -> main.shopAdapter.getCount() == 1);
        // Clearing defShop on the only shop must bring up ShopSelect_DialogFragment. The test
        // waits for its OK button to be enabled, and pressing it sets defShop back to true.
        Robo.write("userShops/" + me + "/EN/shopEN/defShop", false);
        Dialog pick = Robo.dialog(main, "ShopSelect_DialogFragment");
        Robo.until(() -> ((android.support.v7.app.AlertDialog) pick).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        Robo.press(pick, DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> main.shopAdapter.getCount() == 1);
        assertEquals(Boolean.TRUE, Robo.value("userShops/" + me + "/EN/shopEN/defShop"));
    }

    @Test
    public void withoutAdsAShopIsAddedRenamedAndRemovedUnlessItHasLists() throws Exception {
        page(R.id.nav_shops);
        noAds();
        main.fab.performClick();
        Dialog add = Robo.dialog(main, "AddShop_DialogFragment");
        ((EditText) add.findViewById(R.id.edit_text_shop_name)).setText("Market");
        Robo.press(add, DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> list.getAdapter().getCount() == 2);
        // Row order is not fixed, so the Market row is found by its name.
        int market = text(0, R.id.shopName).equals("Market") ? 0 : 1;
        Map<?, ?> categories = (Map<?, ?>) Robo.value("userCategories/" + me + "/EN");
        // Every category keeps one position per shop, so after Market is added the first
        // category's position map has two entries.
        Map<?, ?> positions = (Map<?, ?>) ((Map<?, ?>) categories.values().iterator().next()).get("position");
        assertEquals(2, positions.size());

        menu(market, R.id.action_edit);
        Dialog rename = Robo.dialog(main, "EditShop_DialogFragment");
        ((EditText) rename.findViewById(R.id.edit_text_shop_name)).setText("Bazaar");
        Robo.press(rename, DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> text(0, R.id.shopName).equals("Bazaar") || text(1, R.id.shopName).equals("Bazaar"));

        // A sharedWith entry under shopEN gives that shop a shared list, and removing it is then
        // refused, so both rows remain.
        FirebaseDatabase.getInstance(App.database).getReference("sharedWith/" + me + "/shopEN/l1/" + me).setValue(App.user.toMap());
        // def is the row of shopEN, the shop that was not renamed.
        int def = text(0, R.id.shopName).equals("Bazaar") ? 1 : 0;
        menu(def, R.id.action_remove);
        Robo.idle();
        assertEquals(2, list.getAdapter().getCount());

        // The other shop, Bazaar, has no lists, so it is removed and shopEN is left.
        menu(1 - def, R.id.action_remove);
        Robo.until(() -> list.getAdapter().getCount() == 1);
        assertNotNull(Robo.value("userShops/" + me + "/EN/shopEN"));
    }

    @Test
    public void categoriesAreAddedRenamedRecolouredAndRemoved() throws Exception {
        page(R.id.nav_categories);
        int starters = list.getAdapter().getCount();
        main.fab.performClick();
        Dialog add = Robo.dialog(main, "AddCategory_DialogFragment");
        ((EditText) add.findViewById(R.id.edit_text_list_name)).setText("Aaa snacks");
        Robo.press(add, DialogInterface.BUTTON_POSITIVE);
        // The wait also requires the new category to appear at row 0.
        Robo.until(() -> list.getAdapter().getCount() == starters + 1 && text(0, R.id.catName).equals("Aaa snacks"));
        // Row 0's database key lets the later checks read that category directly.
        String key = ((FirebaseListAdapter<?>) list.getAdapter()).getRef(0).getKey();

        menu(0, R.id.action_edit);
        Dialog rename = Robo.dialog(main, "EditCategory_DialogFragment");
        ((EditText) rename.findViewById(R.id.edit_text_list_name)).setText("Aa sweets");
        Robo.press(rename, DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> "Aa sweets".equals(Robo.value("userCategories/" + me + "/EN/" + key + "/catName")));

        menu(0, R.id.action_chg_color);
        Dialog picker = Robo.dialog(main, "dialog");
        android.view.ViewGroup channels = picker.findViewById(R.id.channel_container);
        ((SeekBar) channels.getChildAt(0).findViewById(R.id.seekbar)).setProgress(255);
        ((SeekBar) channels.getChildAt(1).findViewById(R.id.seekbar)).setProgress(0);
        ((SeekBar) channels.getChildAt(2).findViewById(R.id.seekbar)).setProgress(0);
        // Confirming with channels 255, 0 and 0 must store 0xFFFF0000. The stored number is masked
        // with 0xFFFFFFFF so that a negative int still compares equal.
        picker.findViewById(R.id.positive_button).performClick();
        Robo.until(() -> Long.valueOf(0xFFFF0000L).equals(Long.valueOf(((Number) Robo.value("userCategories/" + me + "/EN/" + key + "/catColor")).intValue() & 0xFFFFFFFFL)));

        menu(0, R.id.action_remove);
        Robo.until(() -> list.getAdapter().getCount() == starters);
        assertNull(Robo.value("userCategories/" + me + "/EN/" + key));
    }

    @Test
    public void categoriesAreOrderedPerShopFromTheCategoriesPage() throws Exception {
        page(R.id.nav_categories);
        shadowOf(main).clickMenuItem(R.id.action_sort_categories);
        // The sort menu item only starts CategoriesSortActivity, and the test builds that activity
        // from the captured intent.
        Intent sort = Robo.nextStarted(1000);
        assertEquals(CategoriesSortActivity.class.getName(), sort.getComponent().getClassName());
        CategoriesSortActivity activity = Robolectric.buildActivity(CategoriesSortActivity.class, sort).setup().get();
        DragSortListView order = activity.findViewById(R.id.listView);
        Robo.until(() -> order.getInputAdapter().getCount() > 1);
        FirebaseListAdapter<?> adapter = (FirebaseListAdapter<?>) order.getInputAdapter();
        String first = adapter.getRef(0).getKey();
        ((DragSortListView.DropListener) adapter).drop(0, 1);
        Robo.until(() -> adapter.getRef(1).getKey().equals(first));
        // After the move, the first category's shopEN position must be 1 minus the row count; with
        // five categories that is -4.
        assertEquals(-order.getInputAdapter().getCount() + 1,
                ((Number) Robo.value("userCategories/" + me + "/EN/" + first + "/position/shopEN")).intValue());

        // The more button on a sort row opens the same menu, and choosing the colour item there
        // must show the colour picker dialog.
        android.view.View row = order.getInputAdapter().getView(0, null, order);
        Robo.idle();
        row.findViewById(R.id.more_btn).performClick();
        Robo.menu(R.id.action_chg_color);
        Robo.dialog(activity, "dialog");
    }
}
