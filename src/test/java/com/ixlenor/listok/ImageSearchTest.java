/*
 * Tests the picture search dialog from end to end. The search button loads the engine's results
 * page in a WebView; the test fetches that page itself, hands its HTML to the page's JavaScript
 * interface and waits for three results in the grid. Picking the first result starts the crop
 * activity, whose result is fed back to the dialog before Save, and the saved file is then
 * checked. A plain unit test covers the Yandex JSON deserializer, and setting the language to
 * Russian switches the engine.
 */
package com.ixlenor.listok;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.ixlenor.listok.model.image.ImageResult;
import com.ixlenor.listok.model.image.ImageResultDeserializer;
import com.ixlenor.listok.ui.activity_active_list.dialogs.ImageSearchDialog;
import com.ixlenor.listok.ui.activity_main.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture search: the query's page from the search server, its grid, and the picked picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSearchTest extends AppTest {

    /**
     * Reads the whole response into memory and decodes it as UTF-8.
     */
    private static String page(String url) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** What the page's script does once the WebView has loaded it: hands the page to the parser. */
    private static void pageLoaded(WebView web) throws Exception {
        // The WebView registered an object under the name HtmlViewer; its showHTML method is found
        // by reflection, and setAccessible lets the call through even when that class is not
        // public.
        Object parser = shadowOf(web).getJavascriptInterface("HtmlViewer");
        Method showHtml = parser.getClass().getMethod("showHTML", String.class);
        showHtml.setAccessible(true);
        // A Robolectric WebView does not run the page's script, so the page is downloaded again
        // from the URL it last loaded and passed in by hand.
        showHtml.invoke(parser, page(shadowOf(web).getLastLoadedUrl()));
    }

    private String search(MainActivity main, String engineUrlPart) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals but
        // still needs to store the picked path.
        final String[] picked = new String[1];
        ImageSearchDialog search = ImageSearchDialog.newInstance("Milk", "milk", App.encodedEmail, App.language);
        search.show(main.getSupportFragmentManager(), "FindPicture_DialogFragment");
        search.listener = path -> picked[0] = path;
        Dialog dialog = Robo.dialog(main, "FindPicture_DialogFragment");
        dialog.findViewById(R.id.btnSeacrh).performClick();
        WebView web = dialog.findViewById(R.id.myWebView);
        // The loaded URL doubles as the failure message, so a search sent to the wrong engine
        // shows where it went.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains(engineUrlPart));
        pageLoaded(web);
        GridView grid = dialog.findViewById(R.id.gridview);
        // The page must yield exactly three results.
        Robo.until(() -> grid.getAdapter().getCount() == 3);

        grid.performItemClick(null, 0, 0);
        Intent crop = Robo.nextStarted(5000);
        assertTrue(crop.getComponent().getClassName().endsWith("CropImageActivity"));
        // Robolectric does not deliver activity results on its own, so the crop Intent is handed
        // straight back to the dialog as a successful result.
        search.onActivityResult(6709, Activity.RESULT_OK, crop);
        dialog.findViewById(R.id.btnSave).performClick();
        Robo.until(() -> picked[0] != null);
        return picked[0];
    }

    @Test
    public void googlesResultsArePickedPaddedAndCropped() throws Exception {
        MainActivity main = Robo.signInAnonymously();
        File picture = new File(search(main, "/www.google.com/search?q=milk"));
        assertTrue(picture.length() > 0);
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(picture.getPath(), bounds);
        // inJustDecodeBounds reads only the picture's size; equal sides show the picture was
        // padded and cropped to a square.
        assertEquals(bounds.outWidth, bounds.outHeight);
    }

    @Test
    public void aYandexResultTakesThePreviewThatHasAUrl() {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
                .registerTypeAdapter(ImageResult.class, new ImageResultDeserializer()).create();
        // The first preview's url is an object rather than a string, so the deserializer must skip
        // it and take the second preview's http URL instead of the thumb.
        ImageResult result = gson.fromJson("{\"serp-item\":{\"thumb\":{\"url\":\"//t/1.jpg\"},"
                + "\"preview\":[{\"url\":{}},{\"url\":\"http://p/2.jpg\"}]}}", ImageResult.class);
        assertEquals("http://p/2.jpg", result.url);
    }

    @Test
    public void russianSearchesGoToYandex() throws Exception {
        MainActivity main = Robo.signInAnonymously();
        // Set after sign-in and before the search, so the dialog is created with RU and searches
        // on Yandex.
        App.language = "RU";
        assertTrue(new File(search(main, "/yandex.ua/images/search?text=milk")).length() > 0);
    }
}
