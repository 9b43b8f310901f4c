package com.veldarix.android.sdk.ui.ad;

/**
 * The app's ad manager, which it may hand to the SDK.
 */
public interface AdManager {
}
