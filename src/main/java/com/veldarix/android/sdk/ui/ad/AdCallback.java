/*
 * Receives a boolean that says whether the session currently allows ads.
 */
package com.veldarix.android.sdk.ui.ad;

/**
 * Told whether the session says that ads may be shown.
 */
public interface AdCallback {
    void onActiveChanged(boolean active);
}
