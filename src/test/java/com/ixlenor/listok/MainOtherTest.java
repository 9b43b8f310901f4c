/*
 * Drives four parts of the main flow under Robolectric: the chats page, ad items handed to the app
 * before sign-in, the first-start showcase tour, and the list editor's text round trip. Each test
 * signs in anonymously first, then writes or reads database paths directly to set up or check
 * state. showing and next find and advance whichever ShowcaseView is on screen, because the tour
 * places its views in the activity's content frame.
 */
package com.ixlenor.listok;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.ShoppingList;
import com.ixlenor.listok.ui.activity_chat.ChatActivity;
import com.ixlenor.listok.ui.activity_list_editor.ListEditorActivity;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.activity_main.chats.ChatsFragment;
import com.veldarix.android.sdk.core.item.AdItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chats page, the items an ad offered for a list, and the list editor. */
public class MainOtherTest extends AppTest {

    @Test
    public void chatsAreListedWithTheirUnreadCountAndOpen() throws Exception {
        MainActivity main = Robo.signInAnonymously();
        ShoppingList chat = new ShoppingList("l1", "Party", "Corner shop", "friend", "shopF");
        Map<String, Object> entry = chat.toMap();
        // One unread message. Because of it, the row is expected to show a drawable at the end,
        // index 2 of the compound drawables.
        entry.put("newMesMap", Collections.singletonMap("m1", 1));
        FirebaseDatabase.getInstance(App.database).getReference("userChats/" + App.encodedEmail + "/EN/l1").setValue(entry);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_chats);
        // The bottom navigation swaps fragments into the container, so the list view is looked up
        // only once a ChatsFragment is there.
        Robo.until(() -> main.fragmentManager.findFragmentById(R.id.container) instanceof ChatsFragment);
        ListView chats = main.fragmentManager.findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        Robo.until(() -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1);
        TextView name = Robo.row(chats, 0).findViewById(R.id.chatName);
        assertEquals("Party", name.getText().toString());
        assertNotNull(name.getCompoundDrawables()[2]);

        chats.performItemClick(null, 0, 0);
        Intent open = Robo.nextStarted(1000);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("l1", open.getStringExtra("LIST_ID"));
    }

    @Test
    public void itemsAnAdOfferedBeforeTheSignInGoToANewListAsTheCataloguesProducts() throws Exception {
        // Three ad items: "tea" in lower case, one with an empty name, and "Sugar". The blank one
        // is expected to be dropped.
        App.adShopList = new ArrayList<>(java.util.Arrays.asList(new AdItem("tea", ""), new AdItem("", ""), new AdItem("Sugar", "")));
        MainActivity main = Robo.signInAnonymously();
        String me = App.encodedEmail;
        Product tea = new Product("Tea", "0", "kg");
        // The catalogue already holds Tea with a price of 3.2 for shopEN. The matching ad item is
        // expected to take that price.
        tea.setpMap(new HashMap<>(Collections.singletonMap("shopEN", 3.2)));
        Robo.write("userItems/" + me + "/EN/Tea", tea.toUserItemsMap());
        Dialog dialog = Robo.dialog(main, "AddToList_DialogFragment");
        ListView lists = dialog.findViewById(R.id.listView);
        // The dialog offers one row, and clicking it leads to a new list being created under
        // shopEN.
        Robo.until(() -> lists.getAdapter().getCount() == 1);
        lists.performItemClick(null, 0, 0);
        Robo.until(() -> Robo.value("userLists/" + me + "/shopEN") != null);
        String list = (String) ((Map<?, ?>) Robo.value("userLists/" + me + "/shopEN")).keySet().iterator().next();
        Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/" + list) != null);
        Map<?, ?> items = (Map<?, ?>) Robo.value("listItems/" + me + "/shopEN/" + list);
        // "tea" matched the existing "Tea" entry and took its key, while "Sugar" kept its own
        // name.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Tea", "Sugar")), items.keySet());
        assertEquals(3.2, ((Number) ((Map<?, ?>) items.get("Tea")).get("price")).doubleValue(), 0);
        // No lower-case catalogue entry is made for the matched ad item.
        assertNull(Robo.value("userItems/" + me + "/EN/tea"));
    }

    private static ShowcaseView showing(ViewGroup content) {
        // Walks the children from the last one, which is drawn on top, and returns the first
        // ShowcaseView still showing, or null.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof ShowcaseView && ((ShowcaseView) child).isShowing()) return (ShowcaseView) child;
        }
        return null;
    }

    private static void next(ShowcaseView showcase) {
        for (int i = 0; i < showcase.getChildCount(); i++) {
            // Clicks every button in the showcase, which advances or closes it.
            if (showcase.getChildAt(i) instanceof Button) showcase.getChildAt(i).performClick();
        }
    }

    @Test
    public void theFirstStartsTourShowsTheSortCategoriesTipThenTheProductsTabOnce() throws Exception {
        MainActivity main = Robo.signInAnonymously();
        ViewGroup content = main.findViewById(android.R.id.content);
        Robo.until(() -> showing(content) != null);
        ShowcaseView tip = showing(content);
        next(tip);
        // The next step must be a different ShowcaseView, not the tip that is still being torn
        // down.
        Robo.until(() -> showing(content) != null && showing(content) != tip);
        ShowcaseView tour = showing(content);
        next(tour);
        Robo.idle();
        assertFalse(tour.isShowing());
        // Finishing the tour clears MA_SHOWCASE. A second MainActivity built with the same
        // preferences therefore shows no showcase at all.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("MA_SHOWCASE", true));
        assertNull(showing(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content)));
    }

    @Test
    public void theEditorTurnsTheTextBackIntoItems() throws Exception {
        Robo.signInAnonymously();
        Product milk = new Product("Milk", "", 0, 0, "0", 0, 2, "l", false, "me", null);
        milk.key = "Milk";
        ArrayList<Product> products = new ArrayList<>(Collections.singletonList(milk));
        Intent intent = new Intent().putParcelableArrayListExtra("PRODUCTS_TO_EDIT", products);
        ListEditorActivity editor = Robolectric.buildActivity(ListEditorActivity.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.textData);
        // The editor prints each product as its name, " : " and its count, one product per line.
        assertEquals("Milk : 2.0\n", text.getText().toString());
        // Four lines to parse: a changed count, "(-)" marking bread as bought, an empty line that
        // is skipped, and eggs. Names come back capitalised.
        text.setText("Milk : 3\n(-) bread\n\neggs");
        editor.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        ArrayList<Product> result = shadowOf(editor).getResultIntent().getParcelableArrayListExtra("PRODUCTS_TO_EDIT");
        assertEquals(3, result.size());
        assertEquals(3.0, result.get(0).getCount(), 0);
        assertTrue(result.get(1).isBought());
        assertEquals("Bread", result.get(1).getName());
        assertEquals("Eggs", result.get(2).getName());
    }
}
