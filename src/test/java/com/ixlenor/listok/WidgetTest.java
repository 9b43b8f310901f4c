/*
 * Exercises the home-screen widget: MyWidgetProvider, its ConfigActivity, the MyRvService row
 * factory, and voice input through TransperentVoiceActivity. listWithItems() must run first in
 * every test. It signs in a guest, writes two products into list l1 of shopEN, binds widget 7 and
 * runs onUpdate, filling the fields me, list, widgets and widget that the other helpers read.
 * configure() then picks the list for the widget. broadcast() calls onReceive directly, and
 * per-widget state is read back from the "widget_pref" preferences, whose keys end in the widget
 * id.
 */
package com.ixlenor.listok;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_voice_input.VoiceInput_Activity;
import com.ixlenor.listok.widget.MyWidgetProvider;
import com.ixlenor.listok.widget.TransperentVoiceActivity;
import com.ixlenor.listok.widget.config.ConfigActivity;
import com.ixlenor.listok.widget.list_view.MyRvService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget and voice input from it. */
public class WidgetTest extends AppTest {

    /**
     * Encoded key of the guest signed in by listWithItems, used in every database path.
     */
    private String me;
    private UserList list;
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the bound widget. It is appended to preference keys, such as "active7".
     */
    private int widget;


    /**
     * The products are written under l1, the id the later intents and paths expect for the list
     * created here.
     */
    private void listWithItems() throws Exception {
        Robo.signInAnonymously();
        me = App.encodedEmail;
        list = Robo.ownList("Weekend");
        Robo.write("listItems/" + me + "/shopEN/l1/Milk", new Product("Milk", "", 1.5, 3, "0", 0, 2, "l", false, me, null).toMap());
        Robo.write("listItems/" + me + "/shopEN/l1/Bread", new Product("Bread", "", 2, 2, "0", 0, 1, "pcs", true, me, me).toMap());
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        widgets = shadowOf(manager);
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(RuntimeEnvironment.getApplication(), MyWidgetProvider.class);
        provider.initialLayout = R.layout.widget_dark;
        widget = 7;
        widgets.addBoundWidget(widget, provider);
        // onUpdate is called directly on a new provider rather than through a broadcast. Robo.idle
        // then runs the work it queued.
        new MyWidgetProvider().onUpdate(RuntimeEnvironment.getApplication(), manager, new int[]{widget});
        Robo.idle();
    }

    private String shown(int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * The config screen must show exactly one list, the guest's, before position 0 is clicked. The
     * widget is configured only if the result is RESULT_OK.
     */
    private void configure() throws Exception {
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, configure).setup().get();
        ListView lists = config.findViewById(R.id.listView);
        Robo.until(() -> lists.getAdapter().getCount() == 1);
        lists.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        Robo.idle();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
    }

    /**
     * The intent targets MyWidgetProvider explicitly and is delivered straight to onReceive.
     * Robo.idle lets the database writes it starts finish.
     */
    private void broadcast(String action, Intent extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWidgetProvider.class).setAction(action).putExtras(extras);
        new MyWidgetProvider().onReceive(RuntimeEnvironment.getApplication(), intent);
        Robo.idle();
    }

    /**
     * Before configuration, the widget shows the auth_required text. Afterwards it shows the list
     * name. The row factory ends with a single row for Milk, priced "3 $", and the price-line
     * preference for this widget must come to contain "2.0/5.0".
     */
    @Test
    public void aConfiguredWidgetShowsTheListsItems() throws Exception {
        listWithItems();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_required), shown(R.id.alertView));
        configure();
        assertEquals("Weekend", shown(R.id.listName));

        Intent rows = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra("LIST_OWNER_EMAIL", me)
                .putExtra("SHOP_ID", "shopEN").putExtra("LIST_ID", "l1").putExtra("lang", "EN");
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(MyRvService.class).create().get().onGetViewFactory(rows);
        factory.onCreate();
        factory.onDataSetChanged();
        Robo.until(() -> factory.getCount() == 1);
        View milk = factory.getViewAt(0).apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Milk", ((TextView) milk.findViewById(R.id.itemText)).getText().toString());
        assertEquals("3 $", ((TextView) milk.findViewById(R.id.itemPrice)).getText().toString());
        Robo.until(() -> prefs().getString("priceLine" + widget, "").contains("2.0/5.0"));
    }

    /**
     * Clicking an unbought Milk row marks it bought by the guest. syncoff and update switch the
     * active flag off and back on. logout removes ENCODED_EMAIL and brings back the auth_required
     * text.
     */
    @Test
    public void itemsAreCheckedFromTheWidgetWhichSyncsAndSignsOut() throws Exception {
        listWithItems();
        configure();
        broadcast("com.ixlenor.listok.widget_dark.itemonclick", new Intent().putExtra("ENCODED_EMAIL", me).putExtra("SHOP_ID", "shopEN")
                .putExtra("LIST_ID", "l1").putExtra("ITEM_ID", "Milk").putExtra("IS_BOUGHT", false).putExtra("BOUGHT_BY", me)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra("item_position", 0));
        Robo.until(() -> Boolean.TRUE.equals(Robo.value("listItems/" + me + "/shopEN/l1/Milk/bought")));
        assertEquals(me, Robo.value("listItems/" + me + "/shopEN/l1/Milk/boughtBy"));

        broadcast("com.ixlenor.listok.widget_dark.syncoff", new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        assertFalse(prefs().getBoolean("active" + widget, true));
        broadcast("com.ixlenor.listok.widget_dark.update", new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        assertTrue(prefs().getBoolean("active" + widget, false));

        broadcast("com.ixlenor.listok.widget_dark.logout", new Intent());
        assertNull(prefs().getString("ENCODED_EMAIL", null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_required), shown(R.id.alertView));
    }

    /**
     * One recognizer result holding two words joined by the app's voice_separator string must give
     * two rows on the confirm screen. Both rows are clicked before the fab is pressed. The fab's
     * result code is passed back to the voice activity, which must then finish. Both items are
     * stored capitalised, as Kiwi and Figs.
     */
    @Test
    public void wordsSpokenAtTheWidgetAreAddedToTheList() throws Exception {
        listWithItems();
        TransperentVoiceActivity voice = Robolectric.buildActivity(TransperentVoiceActivity.class,
                Robo.forList(TransperentVoiceActivity.class, list)).setup().get();
        Intent recognizer = Robo.nextStarted(1000);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        Robo.idle();
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("kiwi " + voice.getString(R.string.voice_separator) + " figs")));
        shadowOf(voice).receiveResult(recognizer, Activity.RESULT_OK, said);
        Intent confirm = Robo.nextStarted(1000);
        VoiceInput_Activity confirmScreen = Robolectric.buildActivity(VoiceInput_Activity.class, confirm).setup().get();
        ListView rows = confirmScreen.findViewById(R.id.list);
        Robo.until(() -> rows.getAdapter().getCount() == 2);
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 1, 1);
        confirmScreen.findViewById(R.id.fab).performClick();
        Robo.until(confirmScreen::isFinishing);
        shadowOf(voice).receiveResult(confirm, shadowOf(confirmScreen).getResultCode(), new Intent());
        assertTrue(voice.isFinishing());
        assertEquals("Kiwi", Robo.value("listItems/" + me + "/shopEN/l1/Kiwi/name"));
        assertEquals("Figs", Robo.value("listItems/" + me + "/shopEN/l1/Figs/name"));
    }

    /**
     * checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
     * resolves the recognizer intent. The voice screen must handle that by finishing.
     */
    @Test
    public void withoutASpeechRecognizerTheVoiceScreenCloses() throws Exception {
        listWithItems();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TransperentVoiceActivity voice = Robolectric.buildActivity(TransperentVoiceActivity.class,
                Robo.forList(TransperentVoiceActivity.class, list)).setup().get();
        assertTrue(voice.isFinishing());
    }
}
