/*
 * Covers what happens before sign-in: the defaults set on first run, where LauncherActivity sends
 * the user, the intro and consent screens, and the privacy page. Each test starts from
 * LauncherActivity or builds a single activity, then follows the chain with Robo.next or
 * Robo.nextStarted. The network() helper sets the telephony network country, and that country
 * decides whether the consent screen comes between the intro and login; "hr" is used to take the
 * consent path.
 */
package com.ixlenor.listok;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;
import com.ixlenor.listok.consent.ConsentActivity;
import com.ixlenor.listok.consent.PrivacyActivity;
import com.ixlenor.listok.ui.activity_launcher.LauncherActivity;
import com.ixlenor.listok.ui.app_intro.IntroActivity;
import com.ixlenor.listok.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up: first-run defaults, the launcher's routing, the intro, consent and the privacy page. */
public class StartTest extends AppTest {

    /**
     * Only the network country ISO is set, and it has to be set before LauncherActivity is built.
     */
    private static void network(String country) {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso(country);
    }

    /**
     * With no network country set, the launcher goes intro → login with no consent step, and each
     * screen replaces the task. Pressing skip stores showAppIntro as false so the intro is not
     * shown again.
     */
    @Test
    public void firstStartRoutesThroughIntroToLogin() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        IntroActivity intro = Robo.next(IntroActivity.class);
        assertTrue(Robo.replacesTask(intro));
        intro.findViewById(R.id.skip).performClick();
        assertTrue(Robo.replacesTask(Robo.next(LoginActivity.class)));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("showAppIntro", true));
    }

    /**
     * Under the "de" locale qualifier, first-run defaults must already be in place when the test
     * body runs. The expected values are language "DE" (also saved as "lang"), currency "€", a
     * guest user, and the database named "anonimDb".
     */
    @Test
    @Config(qualifiers = "de")
    public void firstRunTakesLanguageAndCurrencyFromTheLocale() {
        assertEquals("DE", App.language);
        assertEquals("€", App.currency);
        assertEquals("DE", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("lang", null));
        assertTrue(App.anonymousUser);
        assertEquals("anonimDb", App.database.getName());
    }

    /**
     * With an "hr" network the consent screen follows the intro. Agreeing opens login as a new
     * task and sets consentStatus to 2.
     */
    @Test
    public void inTheEuConsentComesBeforeLoginAndAgreeingIsStored() throws Exception {
        network("hr");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robo.next(IntroActivity.class).findViewById(R.id.done).performClick();
        ConsentActivity consent = Robo.next(ConsentActivity.class);
        consent.findViewById(R.id.btnAgree).performClick();
        assertTrue(Robo.replacesTask(Robo.next(LoginActivity.class)));
        assertEquals(2, App.consentStatus);
    }

    /**
     * Declining shows the end layout and stores consent_status 1. The close button then opens the
     * activity named by the nextActivity extra, here login.
     */
    @Test
    public void decliningShowsTheEndAndCloseLeadsOn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsentActivity.class).putExtra("nextActivity", "login");
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        consent.findViewById(R.id.btnDisagree).performClick();
        assertEquals(View.VISIBLE, consent.findViewById(R.id.layoutEnd).getVisibility());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(consent).getInt("consent_status", 0));
        consent.findViewById(R.id.btnClose).performClick();
        Robo.next(LoginActivity.class);
    }

    /**
     * A signed-in guest with AUTH_FAILED stored is sent to LoginActivity. The stored value is
     * passed on as the resumeLogin extra so that sign-in can be taken up again.
     */
    @Test
    public void aSignedInUserWithAFailedSignInIsSentBackToResumeIt() throws Exception {
        FirebaseAuth.getInstance(App.database).signInAnonymously();
        App.encodedEmail = FirebaseAuth.getInstance(App.database).getCurrentUser().getUid();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("AUTH_FAILED", "ANONIM_AUTH").apply();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent login = Robo.nextStarted(5000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ANONIM_AUTH", login.getStringExtra("resumeLogin"));
    }

    /**
     * Online, the page is loaded with loadDataWithBaseURL once privacyCard is visible. Offline, it
     * falls back to the bundled asset.
     */
    @Test
    public void privacyPageComesFromTheServerAndFromTheAssetOffline() throws Exception {
        final PrivacyActivity online = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        Robo.until(() -> online.findViewById(R.id.privacyCard).getVisibility() == View.VISIBLE);
        String shown = shadowOf((WebView) online.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains("Privacy policy"));

        ActivityController<PrivacyActivity> offline = Robolectric.buildActivity(PrivacyActivity.class);
        // Every network is marked disconnected before setup(), so the screen sees no connection
        // when it creates itself.
        for (NetworkInfo network : ((ConnectivityManager) offline.get().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        offline.setup();
        assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) offline.get().findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
