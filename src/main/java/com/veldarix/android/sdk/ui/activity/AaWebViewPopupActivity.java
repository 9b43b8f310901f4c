/*
 * A full-screen activity that receives an Ad as a Parcelable extra, shows one WebView loading the
 * ad's badge value, and brackets its lifetime with popup begin and end tracking calls. Build its
 * Intent with createActivity, because onCreate reads the ad from that same extra key.
 */
package com.veldarix.android.sdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.veldarix.android.sdk.model.Ad;
import com.veldarix.android.sdk.model.EventTracker;

/**
 * Shows a popup ad's page, an ad's action path, full screen, tracking when it opens and closes.
 */
public class AaWebViewPopupActivity extends Activity {
    private static final String EXTRA_AD = "com.veldarix.android.sdk.AD";
    private Ad ad;

    public static Intent createActivity(Context context, Ad ad) {
        return new Intent(context, AaWebViewPopupActivity.class).putExtra(EXTRA_AD, ad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is started without the extra, ad is null and the lines below throw.
        ad = getIntent().getParcelableExtra(EXTRA_AD);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(ad.badge);
        EventTracker.trackPopupBegin(ad);
    }

    @Override
    protected void onDestroy() {
        // Every destroy ends a popup, including one caused by a configuration change, and the
        // rebuilt activity's onCreate then begins another.
        EventTracker.trackPopupEnd(ad);
        super.onDestroy();
    }
}
