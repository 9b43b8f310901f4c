/*
 * Sets up process-wide state in static fields when the app process starts, so other screens can
 * read it. onCreate runs in a fixed order: it configures the rating prompt and crash reporting,
 * then storage folders and theme maps, then restores the persisted upload map and user profile,
 * and reads settings from preferences. It then picks the Firebase app to use and derives the
 * language and currency on first run. Last, it wires the advertising SDK's clients, listeners and
 * session. The static helpers store and load serialized objects in private files, apply the
 * locale, load a banner ad and start the asset update service.
 */
package com.ixlenor.listok;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.fabric.sdk.android.Fabric;

import com.veldarix.android.sdk.SdkInstance;
import com.veldarix.android.sdk.cache.ConfigManager;
import com.veldarix.android.sdk.core.fetch.AdFetcher;
import com.veldarix.android.sdk.core.fetch.AdSlot;
import com.veldarix.android.sdk.core.item.AdItem;
import com.veldarix.android.sdk.events.AdEventTracker;
import com.veldarix.android.sdk.events.ConfigClient;
import com.veldarix.android.sdk.events.EventSinkClient;
import com.veldarix.android.sdk.events.KiEventTracker;
import com.veldarix.android.sdk.events.PayloadClient;
import com.veldarix.android.sdk.intercept.KeywordInterceptor;
import com.veldarix.android.sdk.ui.ad.AdCallback;
import com.veldarix.android.sdk.ui.ad.AdManager;
import com.veldarix.android.sdk.ui.ad.AdManagerHolder;
import com.veldarix.android.sdk.ui.ad.AdPresenter;
import com.veldarix.android.sdk.ui.ad.AdViewController;
import com.crashlytics.android.Crashlytics;
import com.github.stkent.amplify.feedback.GooglePlayStoreFeedbackCollector;
import com.github.stkent.amplify.tracking.Amplify;
import com.github.stkent.amplify.tracking.rules.GooglePlayStoreRule;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.image_service.OnAppUpdateService;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.model.cache.CachedFileRef;
import com.ixlenor.listok.ui.activity_launcher.LauncherActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.FeedbackEmail;
import com.ixlenor.listok.utils.StorageDirs;
import com.ixlenor.listok.utils.UserDataSync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class App extends MultiDexApplication {

    /**
     * When false, onCreate starts Crashlytics and the ad SDK uses production endpoints; when true,
     * both use their debug or sandbox behaviour.
     */
    public static boolean isDebug;
    public static String language;
    public static String currency;
    private com.google.android.gms.analytics.Tracker tracker;
    /**
     * Read from the private file "prefUser" by loadObject, so it is null when that file is absent
     * or cannot be read.
     */
    public static UserProfile user;
    /**
     * Read from the per-account preferences file named by encodedEmail, not from the default
     * preferences.
     */
    public static String activeShop;
    public static String openListId;
    public static String encodedEmail;
    public static String fcmToken;
    public static boolean anonymousUser;
    /**
     * Persisted under the file name "uploadMap" through saveObject and loadObject; onCreate
     * replaces a missing or unreadable file with an empty map.
     */
    public static HashMap<String, CachedFileRef> uploadMap;
    public static HashMap<String, String> imageNames;
    public static File filesDir;
    public static File picturesDir;
    public static String appTheme;
    public static String openChatId;
    public static String fbStoragePath;
    public static boolean keepAwake;
    public static boolean showAppIntro;
    /**
     * Both theme maps are keyed by the appTheme values and hold the same five keys; this one maps
     * to full styles and the next maps to base styles.
     */
    public static HashMap<String,Integer> themeStyles;
    public static HashMap<String,Integer> baseThemeStyles;
    @SuppressLint("StaticFieldLeak")
    public static com.google.firebase.FirebaseApp database;
    public static boolean checkSubscribe;
    /**
     * Updated by the SDK's AdCallback whenever the ad SDK reports its active state.
     */
    public static boolean adsAvailable;
    public static boolean showAds;
    public static com.google.android.gms.ads.AdView bannerAdView;
    /**
     * Items from the most recent payload delivered to the SDK view controller.
     */
    public static ArrayList<AdItem> adShopList;
    /**
     * Loaded from "consent_status", default 0; a value of 1 makes loadBannerAd request
     * non-personalized ads.
     */
    public static int consentStatus;
    /** URL of the default app's database, for the dialogs that open it by URL. */
    public static String DB_URL;

    @Override
    public void onCreate() {
        super.onCreate();

        // Positive feedback is sent to the Play Store and critical feedback by email; the Play
        // Store rule and the default rules decide when the prompt appears.
        Amplify amplify = Amplify.initSharedInstance(this);
        amplify.setPositiveFeedbackCollectors(
                new GooglePlayStoreFeedbackCollector());
        amplify.setCriticalFeedbackCollectors(
                new FeedbackEmail("null", "support@mail.example"));
        Amplify amplifyConfig = amplify.addEnvironmentBasedRule(new GooglePlayStoreRule());
        amplifyConfig.applyAllDefaultRules();
        if (!isDebug) {
            Fabric.with(this, new Crashlytics());
        }

        // getExternalFilesDir returns null when external storage is not available, so picturesDir
        // and StorageDirs.cacheDir can be null.
        filesDir = getFilesDir();
        picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        StorageDirs.cacheDir = picturesDir;
        StorageDirs.dataDir = filesDir;

        //init themeStyles
        themeStyles = new HashMap<>();
        themeStyles.put("mat_cyan", R.style.MaterialCyan);
        themeStyles.put("mat_blue", R.style.MaterialBlue);
        themeStyles.put("dark", R.style.ListokDark);
        themeStyles.put("peach", R.style.ListokPeach);
        themeStyles.put("coffee", R.style.ListokCoffee);
        baseThemeStyles = new HashMap<>();
        baseThemeStyles.put("mat_cyan", R.style.BaseMaterialCyan);
        baseThemeStyles.put("mat_blue", R.style.BaseMaterialBlue);
        baseThemeStyles.put("dark", R.style.BaseDark);
        baseThemeStyles.put("peach", R.style.BaseLight);
        baseThemeStyles.put("coffee", R.style.BaseCoffee);

        // Firebase only accepts this setting before the default database instance is first used,
        // so it must come early in onCreate.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        uploadMap = new HashMap<>();

        // The cast is unchecked; loadObject yields null on any failure, and that case is handled
        // on the next lines.
        uploadMap = (HashMap<String, CachedFileRef>) loadObject(this, "uploadMap");
        if (uploadMap == null) {
            uploadMap = new HashMap<>();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Each read supplies a default for a fresh install: anonymous user, intro shown, ads
        // shown, theme "mat_cyan", screen kept awake, currency "$".
        consentStatus = sharedPreferences.getInt("consent_status",0);
        anonymousUser = sharedPreferences.getBoolean("anonimUser", true);
        showAppIntro = sharedPreferences.getBoolean("showAppIntro", true);
        encodedEmail = sharedPreferences.getString("ENCODED_EMAIL", null);
        fbStoragePath = sharedPreferences.getString("FB_STORAGE_PATH", null);
        language = sharedPreferences.getString("lang", null);
        currency = sharedPreferences.getString("currency", "$");
        fcmToken = sharedPreferences.getString("FCM_TOKEN", null);
        showAds = sharedPreferences.getBoolean("showAds", true);
        appTheme = sharedPreferences.getString("app_theme", "mat_cyan");
        keepAwake = sharedPreferences.getBoolean("keep_awake", true);
        //init firebase
        if (anonymousUser) {
            com.google.firebase.FirebaseOptions anonimDbOptions = UserDataSync.createFirebaseApp();
            com.google.firebase.FirebaseApp.initializeApp(this.getApplicationContext(), anonimDbOptions, "anonimDb");
            database = com.google.firebase.FirebaseApp.getInstance("anonimDb");
            FirebaseDatabase.getInstance(database).setPersistenceEnabled(true);
        } else {
            database = com.google.firebase.FirebaseApp.getInstance();
        }
        // Always taken from the default Firebase app, even when database points to the anonymous
        // app.
        DB_URL = com.google.firebase.FirebaseApp.getInstance().getOptions().getDatabaseUrl();
        // A null stored language marks the first run. The device locale picks the language and
        // currency: "uk" gives language "RU" and currency "грн", and an unlisted code such as "pt"
        // falls back to "EN" and "$".
        if (language == null) {
            String lang = Locale.getDefault().getLanguage();
            switch (lang) {
                case "ru":
                    language = "RU";
                    currency = "руб";
                    break;
                case "de":
                    language = "DE";
                    currency = "€";
                    break;
                case "fr":
                    language = "FR";
                    currency = "€";
                    break;
                case "it":
                    language = "IT";
                    currency = "€";
                    break;
                case "uk":
                    language = "RU";
                    currency = "грн";
                    break;
                case "bg":
                    language = "BG";
                    currency = "€";
                    break;
                case "es":
                    language = "ES";
                    currency = "€";
                    break;
                default:
                    language = "EN";
                    currency = "$";
                    break;
            }
            TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                String countryCode = telephonyManager.getNetworkCountryIso();
                // A network country of "ua" sets the currency to "грн" whatever the locale, for
                // example a "de" device on a Ukrainian network.
                if (countryCode.equals("ua")) currency = "грн";
            }
            // Saving "lang" makes the next launch take the else branch; showAppIntro and
            // anonimUser are saved with their current values.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lang", language);
            editor.putBoolean("showAppIntro", showAppIntro);
            editor.putBoolean("anonimUser",anonymousUser);
            editor.apply();
        } else {
            // The language is already stored, so this is not the first run and the intro is turned
            // off for later launches.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("showAppIntro", false).apply();
        }
        // Settings for the account are kept in a preferences file named after encodedEmail.
        sharedPreferences = getSharedPreferences(encodedEmail, Context.MODE_PRIVATE);
        activeShop = sharedPreferences.getString("activeShop", null);
        checkSubscribe = sharedPreferences.getBoolean("checkSubscribe", true);

        user = new UserProfile();
        user = (UserProfile) loadObject(getApplicationContext(), "prefUser");
        // Must follow the reads of encodedEmail and language above, because startUpdateIfNeeded
        // checks both static fields.
        startUpdateIfNeeded(getApplicationContext());

        //init adapted
        boolean isProduction = !isDebug;
        SdkInstance veldaRix = SdkInstance.getInstance();
        veldaRix.appId = "YOUR_VELDARIX_APP_ID";
        veldaRix.production = isProduction;
        // Keeps adsAvailable in step with the SDK's active state.
        veldaRix.callback = new AdCallback() {
            @Override
            public void onActiveChanged(boolean b) {
                adsAvailable = b;
            }
        };
        veldaRix.viewController = new AdViewController() {
            // Stores the slot's items and acknowledges the slot, then restarts the launcher.
            // NEW_TASK is required when starting an activity from the application context, and
            // CLEAR_TASK ends the existing task first.
            @Override public void onPayload(AdSlot adSlot) {
                adShopList = adSlot.items;
                AdFetcher.acknowledge(adSlot);
                Intent i = new Intent(getApplicationContext(),LauncherActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        };
        // With a null appId, all further SDK setup is skipped and only an error is logged.
        if (veldaRix.appId == null) {
            Log.e(SdkInstance.TAG, "The Application Id cannot be Null.");
        } else {
            // production or sandbox endpoints
            boolean useProductionHosts = veldaRix.production;
            com.veldarix.android.sdk.events.RequestQueue.init(getApplicationContext());
            ConfigManager.init(new ConfigClient(server(useProductionHosts
                    ? "https://ads.veldarix.com/v/0.9.4/android/session/init"
                    : "https://sandbox.veldarix.com/v/0.9.4/android/session/init"),
                    server(useProductionHosts ? "https://ads.veldarix.com/v/0.9.4/android/ad/get"
                    : "https://sandbox.veldarix.com/v/0.9.4/android/ad/get")));
            com.veldarix.android.sdk.errors.EventTracker.init(new EventSinkClient(server(useProductionHosts
                    ? "https://ec.veldarix.com/v/1/android/events" : "https://sandec.veldarix.com/v/1/android/events"),
                    server(useProductionHosts ? "https://ec.veldarix.com/v/1/android/errors"
                    : "https://sandec.veldarix.com/v/1/android/errors")));
            com.veldarix.android.sdk.model.EventTracker.initialize(new AdEventTracker(server(useProductionHosts
                    ? "https://ads.veldarix.com/v/0.9.4/android/event/batch"
                    : "https://sandbox.veldarix.com/v/0.9.4/android/event/batch")));
            KeywordInterceptor.init(new KiEventTracker(server(useProductionHosts
                    ? "https://ads.veldarix.com/v/0.9.4/android/ki/init"
                    : "https://sandbox.veldarix.com/v/0.9.4/android/ki/init"),
                    server(useProductionHosts ? "https://ads.veldarix.com/v/0.9.4/android/ki/track"
                    : "https://sandbox.veldarix.com/v/0.9.4/android/ki/track")));
            AdFetcher.init(new PayloadClient(server(useProductionHosts
                    ? "https://payload.veldarix.com/v/1/pickup" : "https://sandpayload.veldarix.com/v/1/pickup"),
                    server(useProductionHosts ? "https://payload.veldarix.com/v/1/tracking"
                    : "https://sandpayload.veldarix.com/v/1/tracking")));
            // The adManager is installed under the holder's lock even when it is null, replacing
            // any earlier manager.
            AdManagerHolder sdkListenerHolder = AdManagerHolder.getInstance();
            AdManager sdkListener = veldaRix.adManager;
            sdkListenerHolder.lock.lock();
            try {
                sdkListenerHolder.manager = sdkListener;
            } finally {
                sdkListenerHolder.lock.unlock();
            }
            AdPresenter payloadListenerHolder = AdPresenter.getInstance();
            AdViewController payloadListener = veldaRix.viewController;
            payloadListenerHolder.lock.lock();
            try {
                // Only a non-null view controller is installed, so a null one leaves any earlier
                // listener in place.
                if (payloadListener != null) {
                    payloadListenerHolder.listener = payloadListener;
                }
            } finally {
                payloadListenerHolder.lock.unlock();
            }
            AdFetcher.addListener(new SdkInstance.SlotPresenter(veldaRix));
            SdkInstance.ActiveStateReporter sessionCallback = new SdkInstance.ActiveStateReporter(veldaRix);
            // The session starts only after all clients and listeners above are registered.
            ConfigManager.start(getApplicationContext(), veldaRix.appId, veldaRix.production, veldaRix.params, sessionCallback);
            com.veldarix.android.sdk.errors.EventTracker.trackEvent("app_opened");
            // The sandbox build sends a test message to the error endpoint to confirm error
            // collection works.
            if (!veldaRix.production) {
                com.veldarix.android.sdk.errors.EventTracker.logError("NOT_AN_ERROR",
                        "Error Collection Test Message. This message is only sent from the Dev environment.");
            }
            Log.i(SdkInstance.TAG,
                    String.format("VeldaRix Android Advertising SDK v%s initialized.", "1.1.6"));
        }
        //check EuCountry
        AppUtils.isEuCountry(getApplicationContext());
    }

    /**
     * Where the app's servers are. The one setting for it, the system property listok.server, is
     * the base URL of a single server that stands for them all (see README); a URL's host then
     * becomes the first segment of its path. Without it the URL stays as written.
     */
    public static String server(String url) {
        String base = System.getProperty("listok.server");
        return base == null ? url : base + "/" + url.substring(url.indexOf("://") + 3);
    }

    /** Stores App.language and makes it the locale of the activity's resources. */
    public static void applyLanguage(Activity activity) {
        // Requires language to be non-null. The upper-case code is lowered for the locale, so "RU"
        // becomes locale "ru".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("lang", language).apply();
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(new Locale(language.toLowerCase()));
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    static public void loadBannerAd(Context context) {
        // Each call replaces bannerAdView with a new view, using the ad unit id from the banner_1
        // string resource.
        bannerAdView = new com.google.android.gms.ads.AdView(context);
        bannerAdView.setAdUnitId(context.getString(R.string.banner_1));
        bannerAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        Bundle extras = new Bundle();
        // The "npa" extra set to "1" asks AdMob for non-personalized ads; with any other consent
        // status the request has no extras.
        if (consentStatus == 1) extras.putString("npa", "1");
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        bannerAdView.loadAd(adRequest);
    }


    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    public final synchronized com.google.android.gms.analytics.Tracker getTracker() {
        if (tracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return tracker;
    }

    /**
     * Returns false on any exception, including an object that is not Serializable.
     * Try-with-resources closes both streams.
     */
    static public boolean saveObject(Context context, Object object, String file_name) {
        try (FileOutputStream fs = context.openFileOutput(file_name, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fs)) {
            os.writeObject(object);
        } catch (Exception ei) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the file is missing, unreadable or holds no readable object; callers must
     * cast the result and handle null.
     */
    static public Object loadObject(Context context, String file_name) {
        Object result = null;
        try {
            FileInputStream fs = context.openFileInput(file_name);
            ObjectInputStream os = new ObjectInputStream(fs);
            result = os.readObject();
            os.close();
        } catch (Exception ei) {
            return result;
        }
        return result;
    }

    public static void startUpdateIfNeeded(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String failedAuth = sharedPreferences.getString("AUTH_FAILED", null);
        // Runs only when an account email and a language are known and no AUTH_FAILED value is
        // stored.
        if (encodedEmail != null && language != null && failedAuth == null) {
            if (!isDebug) {
                Crashlytics.setUserIdentifier(encodedEmail);
                Crashlytics.setUserEmail(encodedEmail);
            }
            sharedPreferences = context.getSharedPreferences(encodedEmail, Context.MODE_PRIVATE);
            // The flag is per account and per language: email "abc" with language "DE" reads key
            // "asset_abc_DE". If the flag is absent it defaults to false, which starts the
            // service.
            Boolean isAssetsUpdated = sharedPreferences.getBoolean("asset_" + encodedEmail + "_" + App.language, false);
            if (!isAssetsUpdated) {
                Intent onAppUpgradeIntent = new Intent(context, OnAppUpdateService.class);
                context.startService(onAppUpgradeIntent);
            }
        }
    }
}
