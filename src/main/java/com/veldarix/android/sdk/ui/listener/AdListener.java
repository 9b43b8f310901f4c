/*
 * Implemented by the app to receive the AdEvent of a clicked add-to-list ad, with its items.
 */
package com.veldarix.android.sdk.ui.listener;

import com.veldarix.android.sdk.ui.model.AdEvent;

/**
 * Gets the content of an "add to list" ad that the user clicked.
 */
public interface AdListener {
    void onAdEvent(AdEvent event);
}
