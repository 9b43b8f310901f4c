package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the full-screen ad, an ad service: no ad is ever loaded, so none is shown. */
public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoaded() {
        // Never true here; the real ad becomes loaded after loadAd.
        return false;
    }

    public void show() {
    }
}
