/*
 * Robolectric tests of the ad SDK inside the shopping-list app. They sign in, open one of the
 * user's own lists and drive the zone's WebView by hand: each test reports a failed side-resource
 * load and a finished page, then taps, so each shown ad's click is handled. Results are checked
 * through values in the test database and through the requests that AdServer recorded. openList
 * and leaveTheList bracket the tests that use the list screen, and the last test turns ads off to
 * check the fallback banner.
 */
package com.ixlenor.listok;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_launcher.LauncherActivity;
import com.veldarix.android.sdk.core.item.AdItem;
import com.veldarix.android.sdk.model.Ad;
import com.veldarix.android.sdk.ui.activity.AaWebViewPopupActivity;
import com.veldarix.android.sdk.ui.model.AdEvent;
import com.veldarix.android.sdk.ui.view.AaZoneView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad SDK's zone on the open list, its "add to list" and popup ads, its reports, the banner. */
public class AdsTest extends AppTest {

    /**
     * The signed-in user's encoded email, used as the user part of the listItems paths.
     */
    private String me;
    private ListActiveActivity screen;
    private ActivityController<ListActiveActivity> shown;

    private void openList() throws Exception {
        Robo.signInAnonymously();
        me = App.encodedEmail;
        // Waits for the app to report ads as available, so the list screen builds the ad zone
        // rather than the banner; the last test covers the opposite case.
        Robo.until(() -> App.adsAvailable);
        UserList list = Robo.ownList("Weekend");
        // setup runs create, start and resume, so the zone starts loading; the controller is kept
        // so leaveTheList can stop it afterwards.
        shown = Robolectric.buildActivity(ListActiveActivity.class, Robo.forList(ListActiveActivity.class, list)).setup();
        screen = shown.get();
        // Runs pending main-looper work so that the first layout and requests have started before
        // the test looks at the screen.
        Robo.idle();
    }

    /** The screen leaves the SDK's listeners when it stops, so the next test's ads reach only its own. */
    @After
    public void leaveTheList() {
        // JUnit makes a fresh instance for each test, so tests that never called openList leave
        // shown null and skip this step.
        if (shown != null) shown.pause().stop();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same time and the same point (10, 10), so the view sees one
        // complete touch with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A request for a picture of the page, not the page itself, as a failed one reaches the WebView. */
    private static WebResourceRequest favicon(String page) {
        return new WebResourceRequest() {
            // Built from the loaded page's URL: …/ad/atl-1.html gives …/ad/atl-1.html/favicon.ico,
            // and it is not for the main frame, so the error concerns a side resource and not the
            // ad page.
            public Uri getUrl() { return Uri.parse(page + "/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Copies every recorded request that contains path while holding the lock on
     * AdServer.received, so requests arriving later on the server's thread do not change the
     * returned list.
     */
    private static List<String> received(String path) {
        List<String> bodies = new ArrayList<>();
        synchronized (AdServer.received) {
            for (String request : AdServer.received) if (request.contains(path)) bodies.add(request);
        }
        return bodies;
    }

    @Test
    public void theZoneShowsItsAdsInTurnAndHandlesTheirClicks() throws Exception {
        openList();
        AaZoneView zone = screen.findViewById(R.id.veldaRixAd);
        assertEquals(View.VISIBLE, zone.getVisibility());
        WebView ad = (WebView) zone.getChildAt(0);
        boolean addedToList = false, poppedUp = false;
        // Two rounds, each waiting for the WebView to load a URL different from the previous
        // round's, so that two ads of the zone's rotation each get a turn.
        for (int shown = 0; shown < 2; shown++) {
            String previous = shown == 0 ? null : shadowOf(ad).getLastLoadedUrl();
            Robo.until(() -> shadowOf(ad).getLastLoadedUrl() != null && !shadowOf(ad).getLastLoadedUrl().equals(previous));
            String url = shadowOf(ad).getLastLoadedUrl();
            // The error arrives first and onPageFinished second, the order a real load with a
            // missing favicon can produce, and the tap comes after both.
            shadowOf(ad).getWebViewClient().onReceivedError(ad, favicon(url), null);
            shadowOf(ad).getWebViewClient().onPageFinished(ad, url);
            tap(ad);
            // The add-to-list ad is recognised by its page name; its items Milk and Bread must
            // then appear in list l1 of the user's shop list.
            if (url.endsWith("/ad/atl-1.html")) {
                Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/l1/Milk") != null
                        && Robo.value("listItems/" + me + "/shopEN/l1/Bread") != null);
                addedToList = true;
            } else {
                // Other started activities are skipped until the popup's own Intent appears, and
                // each wait gets 1000 as its limit.
                Intent popup = Robo.nextStarted(1000);
                while (!AaWebViewPopupActivity.class.getName().equals(popup.getComponent().getClassName())) popup = Robo.nextStarted(1000);
                AaWebViewPopupActivity page = Robolectric.buildActivity(AaWebViewPopupActivity.class, popup).setup().get();
                // The popup's content frame holds the WebView, and it must have loaded the popup
                // page.
                assertTrue(shadowOf((WebView) ((FrameLayout) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl().endsWith("/ad/popup-1-page.html"));
                poppedUp = true;
            }
        }
        // Both kinds must have been seen across the two rounds, so the rotation has to bring a
        // different ad the second time.
        assertTrue(addedToList && poppedUp);

        // Advancing the main looper by five minutes of simulated time lets the SDK's timed batch
        // sends fire without any real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Robo.until(() -> received("/event/batch").size() > 0 && received("/android/events").size() > 0);
        String events = String.join("\n", received("/event/batch"));
        // The batched events must include an impression as well as the interaction from the
        // add-to-list ad, and zone_loaded must reach the separate events endpoint.
        assertTrue(events.contains("\"impression\"") && events.contains("\"interaction\""));
        assertTrue(String.join("\n", received("/android/events")).contains("zone_loaded"));
    }

    @Test
    public void anAddToListAdsItemsGoToTheListWithoutAShopPriceOrAName() throws Exception {
        openList();
        // Tea already has a price, but only for otherShop, so the item added from the ad must not
        // take that price.
        Product tea = new Product("Tea", "0", "kg");
        tea.setpMap(new HashMap<>(Collections.singletonMap("otherShop", 2.0)));
        tea.setpTMap(new HashMap<>(Collections.singletonMap("otherShop", 1)));
        Robo.write("userItems/" + me + "/EN/Tea", tea.toUserItemsMap());
        // Calls the screen's AdListener method directly with an ad whose second item has an empty
        // name; only Tea is expected to reach the list.
        screen.onAdEvent(AdEvent.create(new Ad("atl-2", "Tea time", null, null, "c", null,
                Arrays.asList(new AdItem("Tea", ""), new AdItem("", "")), 1, null)));
        Robo.until(() -> Robo.value("listItems/" + me + "/shopEN/l1/Tea") != null);
        // The price stays at 0 even though otherShop has 2.0.
        assertEquals(0.0, ((Number) Robo.value("listItems/" + me + "/shopEN/l1/Tea/price")).doubleValue(), 0);
    }

    @Test
    public void itemsPickedUpForTheAppAreOfferedForAListAtTheNextStart() throws Exception {
        Robo.signInAnonymously();
        // The server is given slot-1 with Coffee and Sugar before any listener is registered.
        AdServer.offer("slot-1", "Coffee", "Sugar");
        // Registers the SDK's slot presenter with the fetcher, which is the link that routes
        // picked-up slots to the app.
        com.veldarix.android.sdk.core.fetch.AdFetcher.addListener(new com.veldarix.android.sdk.SdkInstance.SlotPresenter(com.veldarix.android.sdk.SdkInstance.getInstance()));
        Robo.until(() -> App.adShopList != null);
        // Items keep the slot's order, so Coffee comes first.
        assertEquals("Coffee", App.adShopList.get(0).name);
        // Receiving the offer restarts the app at its launcher; other started activities are
        // skipped on the way there.
        Intent restart = Robo.nextStarted(1000);
        while (!LauncherActivity.class.getName().equals(restart.getComponent().getClassName())) restart = Robo.nextStarted(1000);
        // Taking the slot must be reported to tracking, with the slot's id in the request.
        Robo.until(() -> received("/tracking").size() > 0);
        assertTrue(received("/tracking").get(0).contains("slot-1"));
    }

    @Test
    public void withoutTheAdServerTheBannerShows() throws Exception {
        Robo.signInAnonymously();
        // Set after sign-in, so the list screen built next finds no ads.
        App.adsAvailable = false;
        screen = Robolectric.buildActivity(ListActiveActivity.class, Robo.forList(ListActiveActivity.class, Robo.ownList("Weekend"))).setup().get();
        FrameLayout banner = screen.findViewById(R.id.adLayout);
        // The banner frame holds a Google Mobile Ads AdView, and the SDK's zone is gone.
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.GONE, screen.findViewById(R.id.veldaRixAd).getVisibility());
    }
}
