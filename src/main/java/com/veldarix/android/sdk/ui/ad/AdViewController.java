/*
 * Implemented by the app to show one picked-up slot that AdPresenter hands on.
 */
package com.veldarix.android.sdk.ui.ad;

import com.veldarix.android.sdk.core.fetch.AdSlot;

/**
 * The app's part that shows picked-up ad content.
 */
public interface AdViewController {
    void onPayload(AdSlot slot);
}
