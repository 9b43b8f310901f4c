package com.veldarix.android.sdk;

import com.veldarix.android.sdk.cache.CacheEntry;
import com.veldarix.android.sdk.cache.ConfigManager;

public final class SdkInstance$2 implements ConfigManager.ConfigListener {
    final SdkInstance sdkInstance;

    public SdkInstance$2(SdkInstance sdkInstance) {
        this.sdkInstance = sdkInstance;
    }

    /**
     * Available and updated configs both pass entry.active on. With no callback set, the change is
     * dropped.
     */
    @Override
    public final void onConfigAvailable(CacheEntry entry) {
        if (sdkInstance.callback != null) {
            sdkInstance.callback.onActiveChanged(entry.active);
        }
    }

    @Override
    public final void onConfigUpdated(CacheEntry entry) {
        if (sdkInstance.callback != null) {
            sdkInstance.callback.onActiveChanged(entry.active);
        }
    }

    /**
     * A failed config is reported as inactive.
     */
    @Override
    public final void onConfigFailed() {
        if (sdkInstance.callback != null) {
            sdkInstance.callback.onActiveChanged(false);
        }
    }
}
