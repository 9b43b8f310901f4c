/*
 * Checks the settings screen, the currency and unit lists, and the push token's registration
 * against the app's stored state. Each test signs in or signs up through Robo and then drives the
 * screens, either by clicks or by calling their listeners directly. It then reads the results back
 * from App's fields, from the database through Robo.value, from the default shared preferences or
 * from AppBackend.tokens. settings fetches the preference fragment that SettingsActivity places in
 * android.R.id.content, and change feeds a new value to one preference's change listener.
 */
package com.ixlenor.listok;

import android.app.DialogFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixlenor.listok.fcm_service.MyFirebaseInstanceIDService;
import com.ixlenor.listok.ui.activity_settings.SettingsActivity;
import com.ixlenor.listok.ui.activity_settings.activity_currency.AddCurrencyDialogFragment;
import com.ixlenor.listok.ui.activity_settings.activity_currency.CurrencyActivity;
import com.ixlenor.listok.ui.activity_settings.activity_units.UnitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import server.AppBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, currencies and units, and the push token's registration. */
public class SettingsTest extends AppTest {

    private static SettingsActivity.SettingsFragment settings(ActivityController<SettingsActivity> screen) {
        return (SettingsActivity.SettingsFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the change listener directly instead of going through the UI, and fails the test if
     * the listener refuses the value. The key must exist, because findPreference returns null for
     * an unknown key.
     */
    private static void change(SettingsActivity.SettingsFragment settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    @Test
    public void eachSettingIsStoredWhereTheAppReadsItBack() throws Exception {
        Robo.signInAnonymously();
        String me = App.encodedEmail;
        SettingsActivity.SettingsFragment settings = settings(Robolectric.buildActivity(SettingsActivity.class).setup());
        change(settings, "tax_rate", "7.5");
        change(settings, "tax_enable", true);
        change(settings, "cats_visible", true);
        change(settings, "currency", "€");
        change(settings, "keep_awake", false);
        // Waits until App.user reflects all three earlier changes at once. Setting cats_visible to
        // true is expected to show up as isCatsDisable false.
        Robo.until(() -> App.user != null && App.user.getTaxRate() == 7.5 && App.user.isTaxEnable() && !App.user.isCatsDisable());
        assertEquals("€", ((Map<?, ?>) Robo.value("users/" + me)).get("currency"));
        // The summary shows the stored rate followed by a percent sign, so 7.5 is shown as "7.5
        // %".
        assertEquals("7.5 %", settings.findPreference("tax_rate").getSummary());
        Preference taxRate = settings.findPreference("tax_rate");
        // An empty rate is refused: the listener returns false and the summary keeps the earlier
        // "7.5 %".
        assertFalse(taxRate.getOnPreferenceChangeListener().onPreferenceChange(taxRate, ""));
        assertEquals("7.5 %", taxRate.getSummary());
        // keep_awake is read with true as the fallback, so a false result means the false value
        // really was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings.getActivity()).getBoolean("keep_awake", true));

        // Switching to DE is expected to write the user's lang field and create a DE branch in
        // userItems. It is also expected to create a shop shopDE, which becomes App.activeShop.
        change(settings, "lang", "DE");
        Robo.until(() -> "DE".equals(Robo.value("users/" + me + "/lang")) && Robo.value("userItems/" + me + "/DE") != null);
        assertEquals("shopDE", App.activeShop);
        assertNotNull(Robo.value("userShops/" + me + "/DE/shopDE"));
    }

    @Test
    public void aPickedThemeIsStoredAndTheRecreatedScreenTakesIt() throws Exception {
        Robo.signInAnonymously();
        App.showAds = false;
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        Preference theme = settings(screen).findPreference("app_theme");
        theme.getOnPreferenceClickListener().onPreferenceClick(theme);
        // Clicking the theme preference opens its picker as a dialog fragment tagged
        // SetTheme_DialogFragment.
        Robo.until(() -> screen.get().getFragmentManager().findFragmentByTag("SetTheme_DialogFragment") != null);
        DialogFragment dialog = (DialogFragment) screen.get().getFragmentManager().findFragmentByTag("SetTheme_DialogFragment");
        ((RadioGroup) dialog.getDialog().findViewById(R.id.radioGroup)).check(R.id.radioThemePeach);
        // Checking the peach radio button is enough to store "peach" and update the summary; no
        // confirm button is pressed.
        assertEquals("peach", PreferenceManager.getDefaultSharedPreferences(screen.get()).getString("app_theme", null));
        assertEquals(screen.get().getString(R.string.theme_peach), theme.getSummary());
        // recreate rebuilds the activity, so the theme it then reports was applied from the stored
        // value during creation. App.baseThemeStyles maps the stored name to the expected style.
        screen.recreate();
        assertEquals(App.baseThemeStyles.get("peach"), Integer.valueOf(shadowOf(screen.get()).callGetThemeResId()));
    }

    @Test
    public void currenciesAreListedAddedUnlessEmptyAndRemoved() throws Exception {
        Robo.signInAnonymously();
        String me = App.encodedEmail;
        // starters is the number of currencies the new user already has in the database. The list
        // must reach that count before the add, and return to it after the remove.
        int starters = ((Map<?, ?>) Robo.value("userCurrency/" + me)).size();
        CurrencyActivity currencies = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
        ListView list = currencies.findViewById(R.id.unitsListView);
        Robo.until(() -> list.getAdapter().getCount() == starters);

        currencies.findViewById(R.id.fab).performClick();
        Robo.until(() -> currencies.getFragmentManager().findFragmentByTag("AddCurrency_DialogFragment") != null);
        AddCurrencyDialogFragment add = (AddCurrencyDialogFragment) currencies.getFragmentManager().findFragmentByTag("AddCurrency_DialogFragment");
        ((EditText) add.getDialog().findViewById(R.id.edit_text_unit_name)).setText("  ");
        // A name made only of spaces is refused: the dialog stays open and the list count does not
        // change.
        add.saveCurrency();
        assertTrue(add.getDialog().isShowing());
        ((EditText) add.getDialog().findViewById(R.id.edit_text_unit_name)).setText("CHF");
        add.saveCurrency();
        Robo.until(() -> list.getAdapter().getCount() == starters + 1);

        int chf = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The currency entered as CHF is searched for as "chf", so its name is expected to be
            // stored in lower case.
            if ("chf".equals(((com.ixlenor.listok.model.Currency) list.getAdapter().getItem(i)).getName())) chf = i;
        }
        // The ListView creates child rows only during layout. A 5000 pixel height lays out enough
        // rows for getChildAt(chf) to reach that position, which assumes the first visible row is
        // position 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 5000);
        list.getChildAt(chf).findViewById(R.id.more_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Remove is fired through the click listener that the Robolectric shadow recorded for the
        // popup menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_remove));
        Robo.until(() -> list.getAdapter().getCount() == starters);
    }

    @Test
    public void unitsAreListedForTheLanguage() throws Exception {
        Robo.signInAnonymously();
        // Only the EN branch of userUnits is counted, and the unit screen must list exactly that
        // many.
        int starters = ((Map<?, ?>) Robo.value("userUnits/" + App.encodedEmail + "/EN")).size();
        UnitActivity units = Robolectric.buildActivity(UnitActivity.class).setup().get();
        ListView list = units.findViewById(R.id.unitsListView);
        Robo.until(() -> list.getAdapter().getCount() == starters);
    }

    @Test
    public void theFirstStartsTokenGoesToTheBackendForAccountsAndToTheDatabaseForGuests() throws Exception {
        // The first app start queues a service intent carrying the instance-id event. Other
        // started services are skipped until that intent is found, and building the service with
        // it registers the token before anyone has signed in.
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"com.google.firebase.INSTANCE_ID_EVENT".equals(event.getAction())) event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        // Signing up afterwards sends the token to AppBackend.tokens under the account's encoded
        // email, and writes no lastVisitTime entry for an account.
        Robo.signUp("Eve", "eve@example.com", "secret1");
        Robo.until(() -> AppBackend.tokens.get(App.encodedEmail) != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppBackend.tokens.get(App.encodedEmail));
        assertNull(Robo.value("lastVisitTime/" + App.encodedEmail));
    }

    @Test
    public void aGuestsTokenIsKeptInTheDatabase() throws Exception {
        Robo.signInAnonymously();
        // For a guest, a token refresh stores App.fcmToken under lastVisitTime/<encoded
        // email>/token.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(App.fcmToken, Robo.value("lastVisitTime/" + App.encodedEmail + "/token"));
    }
}
