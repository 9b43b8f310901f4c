/*
 * Hosts the settings screen. The activity applies the saved theme and portrait lock, then puts a
 * SettingsFragment in as its whole content. The fragment loads preferences from XML in onCreate.
 * It wires click listeners that open other screens, and change listeners that write each choice
 * with one multi-path Firebase Realtime Database update. Each update goes to the user's own record
 * and to that user's copy under every friend in userFriends. In onStart it attaches seven value
 * listeners that refresh summaries, switches, the currency choices and the friend list. onStop
 * removes those same seven, so the two methods must stay paired.
 */
package com.ixlenor.listok.ui.activity_settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.consent.ConsentActivity;
import com.ixlenor.listok.consent.PrivacyActivity;
import com.ixlenor.listok.model.Currency;
import com.ixlenor.listok.ui.activity_settings.activity_currency.CurrencyActivity;
import com.ixlenor.listok.ui.activity_settings.activity_units.UnitActivity;
import com.ixlenor.listok.ui.login.LoginActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.ui_elements.icon_preference.IconPreferenceScreen;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Set from App.appTheme on every onCreate, so it records the theme this instance was built
     * with.
     */
    private static String currentTheme;
    /**
     * Holds the most recent instance so the language handler can pass an Activity to
     * LoginActivity.ensureShopAndUpload. Being a soft reference, get() may return null once the
     * activity has been collected.
     */
    public static SoftReference<Activity> activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Orientation, keep-awake flag and theme are all set before super.onCreate, so the first
        // layout already uses them.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AppUtils.sendAnalyticsHit(getApplication(), "SettingsActivity");

        if (App.keepAwake)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        currentTheme = App.appTheme;
        // App.appTheme must be a key of App.baseThemeStyles; the mapped style is applied before
        // the delegate builds its views.
        setTheme(App.baseThemeStyles.get(currentTheme));

        super.onCreate(savedInstanceState);
        // The fragment fills the window's content area. This runs on every onCreate, so after a
        // recreation a fresh fragment replaces any restored one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, SettingsFragment.newInstance()).commit();

        // The action bar comes from the AppCompat delegate, not from getActionBar, because the
        // delegate supplies it.
        ActionBar actionBar = super.getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        activityRef = new SoftReference<Activity>(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public static final class SettingsFragment extends PreferenceFragment {

        /**
         * Each DatabaseReference or Query below is paired with the ValueEventListener field above
         * it. The pair is attached in onStart and detached in onStop.
         */
        FirebaseDatabase database;
        ValueEventListener taxRateListener;
        ValueEventListener taxEnableListener;
        ValueEventListener langListener;
        ValueEventListener currencyListener;
        ValueEventListener currencyNamesListener;
        ValueEventListener userFriendsListener;
        ValueEventListener catsDisableListener;
        DatabaseReference taxRateRef;
        DatabaseReference taxEnableRef;
        DatabaseReference langRef;
        DatabaseReference currencyRef;
        Query userCurrencyQuery;
        DatabaseReference userFriendsRef;
        DatabaseReference catsDisableRef;
        /**
         * Names of the user's currencies, cleared and refilled on every userCurrency change and
         * used as both the entries and the values of the currency list.
         */
        ArrayList<String> currencyNames;
        /**
         * Keys of the children under userFriends/<encodedEmail>, kept current by
         * userFriendsListener. Until that first callback arrives it is empty, so a change made
         * earlier updates only the user's own record.
         */
        ArrayList<String> friendUids;

        Preference langPref;
        Preference taxRatePref;
        Preference currencyEditPref;
        Preference unitsPref;
        Preference productCountPref;
        Preference appVersionPref;
        Preference privacyPref;
        Preference adsPref;

        ListPreference currencyPref;
        SwitchPreference taxEnablePref;
        SwitchPreference keepAwakePref;
        SwitchPreference catsVisiblePref;
        IconPreferenceScreen themePref;

        public static SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The XML must be loaded before any findPreference call below. Every key looked up
            // here must exist in pref_general, or the result is null.
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            currencyNames = new ArrayList<>();
            friendUids = new ArrayList<>();
            // All paths are built under App.encodedEmail, so that value must be set before this
            // fragment is created.
            database = FirebaseDatabase.getInstance(App.database);
            taxRateRef = database.getReference("users").child(App.encodedEmail).child("taxRate");
            taxEnableRef = database.getReference("users").child(App.encodedEmail).child("taxEnable");
            langRef = database.getReference("users").child(App.encodedEmail).child("lang");
            currencyRef = database.getReference("users").child(App.encodedEmail).child("currency");
            // Ordering by the name child makes the currency list arrive sorted by name.
            userCurrencyQuery = database.getReference("userCurrency").child(App.encodedEmail).orderByChild("name");
            userFriendsRef = database.getReference("userFriends").child(App.encodedEmail);
            catsDisableRef = database.getReference("users").child(App.encodedEmail).child("catsDisable");

            appVersionPref = findPreference("app_version");
            // If the package lookup fails, the version stays empty and the summary shows nothing.
            String version = "";
            try {
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                ;
            }
            appVersionPref.setSummary(version);

            themePref = (IconPreferenceScreen) findPreference("app_theme");
            // The default branch covers "dark" and any unknown key, so every value gets a summary
            // and icon.
            switch (App.appTheme){
                default:
                    themePref.setSummary(R.string.theme_dark);
                    themePref.setIcon(R.drawable.ic_theme_dark);
                    break;
                case "mat_cyan":
                    themePref.setSummary(R.string.theme_mat_cyan);
                    themePref.setIcon(R.drawable.ic_theme_mat_cyan);
                    break;
                case "mat_blue":
                    themePref.setSummary(R.string.theme_mat_blue);
                    themePref.setIcon(R.drawable.ic_theme_mat_blue);
                    break;
                case "coffee":
                    themePref.setSummary(R.string.theme_coffee);
                    themePref.setIcon(R.drawable.ic_theme_coffee);
                    break;
                case "peach":
                    themePref.setSummary(R.string.theme_peach);
                    themePref.setIcon(R.drawable.ic_theme_peach);
                    break;
            }
            // The dialog only calls its listener after the user picks a radio button, so setting
            // it right after show() is early enough. The callback refreshes only this preference's
            // summary and icon; the activity keeps the theme it was created with until it is
            // rebuilt.
            themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ThemeDialogFragment themeDialog = ThemeDialogFragment.newInstance();
                    themeDialog.show(getFragmentManager(), "SetTheme_DialogFragment");
                    themeDialog.themeListener = new ThemeDialogFragment.OnThemeChangedListener() {
                        @Override
                        public void onThemeChanged() {
                            // Same mapping as in onCreate; both must match the keys
                            // ThemeDialogFragment writes.
                            switch (App.appTheme){
                                default:
                                    themePref.setSummary(R.string.theme_dark);
                                    themePref.setIcon(R.drawable.ic_theme_dark);
                                    break;
                                case "mat_cyan":
                                    themePref.setSummary(R.string.theme_mat_cyan);
                                    themePref.setIcon(R.drawable.ic_theme_mat_cyan);
                                    break;
                                case "mat_blue":
                                    themePref.setSummary(R.string.theme_mat_blue);
                                    themePref.setIcon(R.drawable.ic_theme_mat_blue);
                                    break;
                                case "coffee":
                                    themePref.setSummary(R.string.theme_coffee);
                                    themePref.setIcon(R.drawable.ic_theme_coffee);
                                    break;
                                case "peach":
                                    themePref.setSummary(R.string.theme_peach);
                                    themePref.setIcon(R.drawable.ic_theme_peach);
                                    break;
                            }
                        }
                    };
                    return true;
                }
            });
            // Accepts every value unchanged.
            themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });

            unitsPref = findPreference("units");
            unitsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent unitIntent = new Intent(getActivity(), UnitActivity.class);
                    startActivity(unitIntent);
                    return true;
                }
            });

            privacyPref = findPreference("privacy_policy");
            privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent privacyIntent = new Intent(getActivity(), PrivacyActivity.class);
                    startActivity(privacyIntent);
                    return true;
                }
            });

            adsPref = findPreference("personalized_ads");
            adsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent consentIntent = new Intent(getActivity(), ConsentActivity.class);
                    startActivity(consentIntent);
                    return true;
                }
            });

            // The personalized-ads entry is removed from the other_items category unless
            // AppUtils.isEuCountry reports an EU country.
            if (!AppUtils.isEuCountry(getActivity().getApplicationContext())) {
                PreferenceCategory rateCategory = (PreferenceCategory) findPreference("other_items");
                rateCategory.removePreference(adsPref);
            }

            langPref = findPreference("lang");
            // A language change sets the summary and App.language first. It then starts a one-off
            // read of the user's shops for that language, and writes the new language to the
            // user's record and to every friend copy.
            langPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String lang = newValue.toString();
                    preference.setSummary(lang);
                    App.language = lang;
                    // The root reference is used because the map keys below are full
                    // slash-separated paths from the root.
                    DatabaseReference ref = database.getReference();
                    database.getReference("userShops").child(App.encodedEmail).child(App.language).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // With no shops stored for the new language,
                            // LoginActivity.ensureShopAndUpload is called with an empty map.
                            // Otherwise the first child's key becomes the active shop; children
                            // come in key order by default, and the loop stops after one.
                            if (!dataSnapshot.exists()) {
                                LoginActivity.ensureShopAndUpload(activityRef.get(), true, new HashMap<String, Object>());
                            } else {
                                for (DataSnapshot shopSnapshot : dataSnapshot.getChildren()) {
                                    App.activeShop = shopSnapshot.getRef().getKey();
                                    break;
                                }
                            }
                        }
                    });
                    HashMap<String, Object> hmData = new HashMap<>();
                    hmData.put("users/" + App.encodedEmail + "/lang", lang);
                    for (int i = 0; i < friendUids.size(); i++) {
                        // App.language equals lang here; it was set a few lines above.
                        hmData.put("userFriends/" + friendUids.get(i) + "/" + App.encodedEmail + "/lang", App.language);
                    }
                    // One updateChildren call writes the user's record and all friend copies
                    // together. With two friends, for example, the map holds three paths.
                    ref.updateChildren(hmData);
                    return true;
                }
            });

            taxRatePref = findPreference("tax_rate");
            taxRatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String percent = newValue.toString();
                    // Text that is not a number is refused, so the summary and the rate stay.
                    try {
                        Double.valueOf(percent);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // For input "7.5" the summary becomes "7.5 %" and the number 7.5 is stored in
                    // every path.
                    preference.setSummary(percent + " %");
                    DatabaseReference ref = database.getReference();
                    HashMap<String, Object> hmData = new HashMap<>();
                    // The text parses as a double; it was checked above.
                    hmData.put("users/" + App.encodedEmail + "/taxRate", Double.valueOf(percent));
                    for (int i = 0; i < friendUids.size(); i++) {
                        hmData.put("userFriends/" + friendUids.get(i) + "/" + App.encodedEmail + "/taxRate", Double.valueOf(percent));
                    }
                    ref.updateChildren(hmData);
                    return true;
                }
            });

            taxEnablePref = (SwitchPreference) findPreference("tax_enable");
            taxEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference reports its new state as a Boolean.
                    boolean taxEnable = (boolean) newValue;
                    DatabaseReference ref = database.getReference();
                    HashMap<String, Object> hmData = new HashMap<>();
                    hmData.put("users/" + App.encodedEmail + "/taxEnable", taxEnable);
                    for (int i = 0; i < friendUids.size(); i++) {
                        hmData.put("userFriends/" + friendUids.get(i) + "/" + App.encodedEmail + "/taxEnable", taxEnable);
                    }
                    ref.updateChildren(hmData);
                    return true;
                }
            });

            keepAwakePref = (SwitchPreference) findPreference("keep_awake");
            keepAwakePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Keep-awake stays on this device only: it goes to App.keepAwake and default
                    // shared preferences, not to the database. SettingsActivity reads
                    // App.keepAwake in onCreate, so the screen flag takes effect the next time it
                    // is created.
                    boolean keepAwake = (boolean) newValue;
                    App.keepAwake = keepAwake;
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("keep_awake", keepAwake)
                            .apply();
                    return true;
                }
            });

            catsVisiblePref = (SwitchPreference) findPreference("cats_visible");
            catsVisiblePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The database stores the inverse: turning the switch on writes catsDisable =
                    // false to the user and each friend copy.
                    boolean catsVisible = (boolean) newValue;
                    DatabaseReference ref = database.getReference();
                    HashMap<String, Object> hmData = new HashMap<>();
                    hmData.put("users/" + App.encodedEmail + "/catsDisable", !catsVisible);
                    for (int i = 0; i < friendUids.size(); i++) {
                        hmData.put("userFriends/" + friendUids.get(i) + "/" + App.encodedEmail + "/catsDisable", !catsVisible);
                    }
                    ref.updateChildren(hmData);
                    return true;
                }
            });

            currencyPref = (ListPreference) findPreference("currency");
            currencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The chosen name serves as both display text and stored value, because
                    // onStart fills entries and entry values from the same array.
                    final String currency = newValue.toString();
                    currencyPref.setSummary(currency);
                    App.currency = currency;
                    DatabaseReference ref = database.getReference();
                    HashMap<String, Object> hmData = new HashMap<>();
                    hmData.put("users/" + App.encodedEmail + "/currency", currency);
                    for (int i = 0; i < friendUids.size(); i++) {
                        hmData.put("userFriends/" + friendUids.get(i) + "/" + App.encodedEmail + "/currency", currency);
                    }
                    ref.updateChildren(hmData);
                    return true;
                }
            });

            currencyEditPref = findPreference("currency_edit");
            currencyEditPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent currencyIntent = new Intent(getActivity(), CurrencyActivity.class);
                    startActivity(currencyIntent);
                    return true;
                }
            });

            productCountPref = findPreference("product_count");
            // The summary starts from the stored value, or "0" if none is stored yet.
            SharedPreferences prefs = productCountPref.getSharedPreferences();
            String productCount = prefs.getString("product_count", "0");
            productCountPref.setSummary(productCount);
            // Only the summary changes here. Returning true lets the preference persist the new
            // value itself, and nothing is written to the database.
            productCountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String productCount = newValue.toString();
                    productCountPref.setSummary(productCount);
                    return true;
                }
            });
        }

        @Override
        public void onStart() {
            super.onStart();
            // Each add call returns the listener it was given; it is kept so onStop can remove the
            // same instance.
            taxRateListener = taxRateRef.addValueEventListener(new ValueEventListener() {
                @Override
                public final void onDataChange(final DataSnapshot dataSnapshot) {
                    // Converting through a string accepts a stored whole number as well as a
                    // decimal: a stored 20 becomes "20", then 20.0, shown as "20.0 %".
                    double value = Double.valueOf(String.valueOf(dataSnapshot.getValue()));
                    taxRatePref.setSummary(String.valueOf(value) + " %");
                }

                @Override
                public final void onCancelled(final DatabaseError databaseError) {
                    ;
                }
            });

            taxEnableListener = taxEnableRef.addValueEventListener(new ValueEventListener() {
                @Override
                public final void onDataChange(final DataSnapshot dataSnapshot) {
                    // The node is expected to hold a boolean. Calling setChecked from code does
                    // not call the change listener, so this refresh writes nothing back.
                    boolean taxEnable = (boolean) dataSnapshot.getValue();
                    taxEnablePref.setChecked(taxEnable);
                }

                @Override
                public final void onCancelled(final DatabaseError databaseError) {
                    ;
                }
            });

            catsDisableListener = catsDisableRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing catsDisable node counts as false, so categories show as visible.
                    boolean catsDisable = false;
                    if (dataSnapshot.exists())
                        catsDisable = (boolean) dataSnapshot.getValue();
                    catsVisiblePref.setChecked(!catsDisable);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            langListener = langRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Every callback, including the first one after attaching, also stores the
                    // language in App.language and applies it to the activity.
                    String lang = (String) dataSnapshot.getValue();
                    langPref.setSummary(lang);
                    App.language = lang;
                    App.applyLanguage(getActivity());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            currencyNamesListener = userCurrencyQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public final void onDataChange(final DataSnapshot dataSnapshot) {
                    // Clearing first makes the list match the current children exactly. A currency
                    // deleted remotely disappears from the choices on the next callback.
                    currencyNames.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Currency currency = snapshot.getValue(Currency.class);
                        currencyNames.add(currency.getName());
                    }
                    String[] items = new String[currencyNames.size()];
                    items = currencyNames.toArray(items);
                    currencyPref.setEntries(items);
                    currencyPref.setEntryValues(items);
                }

                @Override
                public final void onCancelled(final DatabaseError databaseError) {
                    ;
                }
            });

            currencyListener = currencyRef.addValueEventListener(new ValueEventListener() {
                @Override
                public final void onDataChange(final DataSnapshot dataSnapshot) {
                    // Keeps App.currency and the summary in step with the stored value, including
                    // changes made from another device.
                    final String currency = (String) dataSnapshot.getValue();
                    currencyPref.setSummary(currency);
                    App.currency = currency;
                }

                @Override
                public final void onCancelled(final DatabaseError databaseError) {
                    ;
                }
            });

            userFriendsListener = userFriendsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public final void onDataChange(final DataSnapshot dataSnapshot) {
                    // Rebuilt from scratch on each change. Only the keys matter; the child values
                    // are not read here.
                    friendUids.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        friendUids.add(snapshot.getRef().getKey());
                    }
                }

                @Override
                public final void onCancelled(final DatabaseError databaseError) {
                    ;
                }
            });
        }

        @Override
        public void onStop() {
            super.onStop();
            // Removes exactly the seven listeners added in onStart, so no callback touches the
            // preferences while the fragment is stopped.
            taxRateRef.removeEventListener(taxRateListener);
            taxEnableRef.removeEventListener(taxEnableListener);
            langRef.removeEventListener(langListener);
            userCurrencyQuery.removeEventListener(currencyNamesListener);
            currencyRef.removeEventListener(currencyListener);
            userFriendsRef.removeEventListener(userFriendsListener);
            catsDisableRef.removeEventListener(catsDisableListener);
        }

        @Override
        public final boolean onOptionsItemSelected(MenuItem item) {
            // The home item opens a new SettingsActivity on top. Every other item goes to the
            // default handling.
            switch (item.getItemId()) {
                case android.R.id.home:
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
