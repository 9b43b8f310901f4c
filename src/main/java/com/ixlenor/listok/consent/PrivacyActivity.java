/*
 * Shows the privacy policy in a WebView inside a card, with a progress bar showing until content
 * is loaded. If any network reports CONNECTED, the activity requests the policy text and wraps the
 * reply in an HTML page that styles the body with a bundled font. If the request fails, or no
 * network is connected, the bundled privacy.html asset is loaded instead. Each of the three paths
 * ends by showing the card and hiding the progress bar. The toolbar's up arrow acts as back.
 */
package com.ixlenor.listok.consent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.ixlenor.listok.App;
import com.net.json.RequestQueueFactory;
import com.net.json.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlenor.listok.R;

public class PrivacyActivity extends AppCompatActivity {

    WebView webView;
    ScrollView scrollView;
    ProgressBar progressBar;
    Toolbar toolbar;
    CardView privacyCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        webView = (WebView) findViewById(R.id.webView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        privacyCard = (CardView) findViewById(R.id.privacyCard);
        // The card stays hidden and the progress bar visible until one of the three load paths
        // below swaps them.
        privacyCard.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if(cm != null) {
            // Each network entry is checked in turn, stopping at the first one in the CONNECTED
            // state; a null manager or array leaves isConnected false and takes the offline path.
            NetworkInfo[] netInf = cm.getAllNetworkInfo();
            if (netInf != null) {
                for (int i = 0; i < netInf.length; i++) {
                    if (netInf[i].getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }

        if(isConnected) {
            String url = App.server("https://app-site.example/privacy.html");
            // The request is queued and onCreate returns straight away; one of the two listeners
            // later fills the WebView.
            RequestQueueFactory.create(this).add(new StringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            privacyCard.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            // The response is inserted between the body tags as raw markup, and
                            // the @font-face rule points at a font file in the app's assets.
                            String text = "<html><head>"
                                    + "<style type=\"text/css\">"
                                    + "@font-face {"
                                    + "font-family: MyFont;"
                                    + "src: url(\"file:///android_asset/myfonts/Roboto-Regular.ttf\")"
                                    + "}"
                                    + "body{"
                                    + "font-family: MyFont;"
                                    + "text-align:justify"
                                    + "}"
                                    + "</style></head>"
                                    + "<body>"
                                    + response
                                    + "</body></html>";
                            // The assets' base URL lets the style load its font. The markup is
                            // passed as UTF-8 in both the MIME type and the encoding.
                            webView.loadDataWithBaseURL("file:///android_asset/",text, "text/html;charset=UTF-8","utf-8",null);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a request error the same bundled page as the offline path is
                            // shown.
                            webView.loadUrl("file:///android_asset/privacy.html");
                            privacyCard.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }));
        } else {
            webView.loadUrl("file:///android_asset/privacy.html");
            privacyCard.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate, so it is handled like a back
        // press.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
