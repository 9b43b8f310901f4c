/*
 * Drives the products tab of MainActivity for a new anonymous user. open() signs in, counts the
 * catalogue entries under userItems/<me>/EN as starters, switches the bottom navigation to the
 * products page, and waits until its list shows that many rows. Each test then compares the
 * adapter count and the database against starters for search, favourites, category change, delete,
 * adding and editing. key() reads a row's database key from its ParcelableProductRow, and rows are
 * looked up by key where their order may change.
 */
package com.ixlenor.listok;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixlenor.listok.image_service.ImageDeleteService;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.activity_main.products.AddProductDialog;
import com.ixlenor.listok.ui.activity_main.products.ProductsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The products page of the main screen: the user's catalogue. */
public class ProductsPageTest extends AppTest {

    private MainActivity main;
    private ProductsFragment page;
    private ListView list;
    private String me;
    /**
     * The number of catalogue entries a new user starts with; counts are checked relative to it,
     * so the tests do not depend on the size of the seeded catalogue.
     */
    private int starters;

    private void open() throws Exception {
        main = Robo.signInAnonymously();
        me = App.encodedEmail;
        starters = ((Map<?, ?>) Robo.value("userItems/" + me + "/EN")).size();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_products);
        Robo.until(() -> main.fragmentManager.findFragmentById(R.id.container) instanceof ProductsFragment);
        page = (ProductsFragment) main.fragmentManager.findFragmentById(R.id.container);
        list = page.getView().findViewById(R.id.list);
        // Waiting for the full count, not just an adapter, makes sure the whole catalogue is
        // loaded before a test reads positions.
        Robo.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == starters);
    }

    private String key(int position) {
        return ((ParcelableProductRow) list.getAdapter().getItem(position)).getKey();
    }

    @Test
    public void theCatalogueIsFilteredBySearchAndFavourites() throws Exception {
        open();
        String first = ((ParcelableProductRow) list.getAdapter().getItem(0)).product.getName();
        // The first three letters of the first row's name, lower-cased, must match that row and
        // miss at least one other; the name must have three or more characters or substring
        // throws.
        page.filterItems(first.substring(0, 3).toLowerCase());
        assertTrue(list.getAdapter().getCount() >= 1 && list.getAdapter().getCount() < starters);

        // An empty filter brings back every row, so position 2 is again the third catalogue item
        // before the long click.
        page.filterItems("");
        String favourite = key(2);
        // A long click marks the product as favourite; the test waits until favorite is true in
        // the database.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        Robo.until(() -> Boolean.TRUE.equals(Robo.value("userItems/" + me + "/EN/" + favourite + "/favorite")));
        main.favoriteActive = true;
        // The filter is re-applied on each poll because the favourite flag may reach the page's
        // data only after the flag is set; exactly one favourite is expected.
        Robo.until(() -> {
            page.filterItems("");
            return list.getAdapter().getCount() == 1;
        });
        assertEquals(favourite, key(0));
    }

    @Test
    public void selectedProductsChangeCategoryAndAreDeleted() throws Exception {
        open();
        String a = key(0), b = key(1);
        // Plain clicks select rows 0 and 1 for the bulk actions below.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        page.getView().findViewById(R.id.changeCatBtn).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        Spinner categories = change.findViewById(R.id.spinner);
        categories.setSelection(1);
        // The chosen category's key is read from the spinner's item, so the test does not rely on
        // which category sits at position 1.
        String category = ((com.ixlenor.listok.model.Category) categories.getSelectedItem()).key;
        Robo.press(change, DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> category.equals(Robo.value("userItems/" + me + "/EN/" + a + "/catId"))
                && category.equals(Robo.value("userItems/" + me + "/EN/" + b + "/catId")));

        // After the category change the list is rebuilt and may be in a new order, so a's position
        // is searched for by key before it is selected for deletion.
        Robo.until(() -> list.getAdapter().getCount() == starters);
        int posA = -1;
        for (int i = 0; i < starters; i++) if (key(i).equals(a)) posA = i;
        list.performItemClick(null, posA, posA);
        page.getView().findViewById(R.id.deleteBtn).performClick();
        Robo.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Robo.until(() -> list.getAdapter().getCount() == starters - 1);
        assertNull(Robo.value("userItems/" + me + "/EN/" + a));
        // Started services are taken off the queue until ImageDeleteService is found; deleting a
        // product asks it to remove that product's pictures for this user.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service.getComponent() == null || !ImageDeleteService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(me, service.getStringExtra("ENCODED_EMAIL"));
    }

    @Test
    public void aNewProductNeedsANameAndANewOne() throws Exception {
        open();
        main.fab.performClick();
        AddProductDialog add = (AddProductDialog) Robo.fragment(main, "AddUserItem_DialogFragment");
        Dialog dialog = add.getDialog();
        // The unit spinner is filled asynchronously; adding before it has entries would test a
        // half-loaded dialog.
        Robo.until(() -> ((Spinner) dialog.findViewById(R.id.selector_unit)).getCount() > 0);
        EditText name = dialog.findViewById(R.id.edit_text_item_name);
        // A name of only spaces is pressed first and must add nothing; then "kefir", which is
        // stored under the capitalised key "Kefir".
        name.setText("  ");
        dialog.findViewById(R.id.btn_add).performClick();
        name.setText("kefir");
        dialog.findViewById(R.id.btn_add).performClick();
        Robo.until(() -> list.getAdapter().getCount() == starters + 1);
        assertEquals("Kefir", ((Map<?, ?>) Robo.value("userItems/" + me + "/EN/Kefir")).get("name"));
        // Adding "Kefir" again must be refused: the catalogue stays at starters + 1 and the dialog
        // stays open.
        name.setText("Kefir");
        dialog.findViewById(R.id.btn_add).performClick();
        Robo.idle();
        assertEquals(starters + 1, ((Map<?, ?>) Robo.value("userItems/" + me + "/EN")).size());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theEditorRenamesAProductAndKeepsItsShopPrice() throws Exception {
        open();
        String old = key(0);
        Robo.row(list, 0).findViewById(R.id.more_btn).performClick();
        Robo.menu(R.id.action_edit);
        Dialog editor = Robo.dialog(main, "EditUserItem_DialogFragment");
        Spinner units = editor.findViewById(R.id.selector_unit);
        Robo.until(() -> units.getCount() > 1);
        // Picks a unit other than the current one: 1 if the spinner is at 0, otherwise 0.
        int chosen = units.getSelectedItemPosition() == 0 ? 1 : 0;
        units.setSelection(chosen);
        // Back from the camera, the dialog starts again and reads the units once more.
        main.getSupportFragmentManager().findFragmentByTag("EditUserItem_DialogFragment").onStart();
        // The user's choice must survive onStart reading the units again.
        Robo.idle();
        assertEquals(chosen, units.getSelectedItemPosition());
        ((EditText) editor.findViewById(R.id.edit_text_item_name)).setText("oat drink");
        ((EditText) editor.findViewById(R.id.etPrice)).setText("2.5");
        ((EditText) editor.findViewById(R.id.etDescription)).setText("barista");
        editor.findViewById(R.id.fab).performClick();
        // The new name is saved capitalised as a new key, "Oat drink"; the old key must be gone
        // and the price stored in pMap under the list's shop key, shopEN.
        Robo.until(() -> Robo.value("userItems/" + me + "/EN/Oat drink") != null);
        Map<?, ?> saved = (Map<?, ?>) Robo.value("userItems/" + me + "/EN/Oat drink");
        assertEquals("barista", saved.get("descr"));
        assertEquals(2.5, ((Number) ((Map<?, ?>) saved.get("pMap")).get("shopEN")).doubleValue(), 0);
        assertNull(Robo.value("userItems/" + me + "/EN/" + old));
    }
}
