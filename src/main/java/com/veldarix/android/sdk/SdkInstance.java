/*
 * Lazily created, process-wide holder for SDK settings (production flag, app id, extra params) and
 * for the pluggable ad manager, callback and view controller. Two nested listeners use it.
 * SlotPresenter hands the first loaded slot to AdPresenter. ActiveStateReporter passes the
 * config's active state to the callback. Only instance creation is synchronized; the public fields
 * are read and written without locking.
 */
package com.veldarix.android.sdk;

import com.veldarix.android.sdk.cache.CacheEntry;
import com.veldarix.android.sdk.cache.ConfigManager;
import com.veldarix.android.sdk.core.fetch.AdFetcher;
import com.veldarix.android.sdk.core.fetch.AdSlot;
import com.veldarix.android.sdk.ui.ad.AdCallback;
import com.veldarix.android.sdk.ui.ad.AdPresenter;
import com.veldarix.android.sdk.ui.ad.AdViewController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkInstance {
    public static final String TAG = "com.veldarix.android.sdk.a";

    private static SdkInstance instance;

    /**
     * Synchronized so that concurrent first calls still create exactly one instance.
     */
    private static synchronized SdkInstance getOrCreateInstance() {
        if (instance == null) {
            instance = new SdkInstance();
        }

        return instance;
    }

    private SdkInstance() {
        // params starts as an empty map, so it is non-null unless a caller reassigns it.
        params = new HashMap<>();
    }

    public static SdkInstance getInstance() {
        return getOrCreateInstance();
    }

    public boolean production;
    public com.veldarix.android.sdk.ui.ad.AdManager adManager;
    public String appId;
    public Map<String, String> params;
    public AdCallback callback;
    public AdViewController viewController;

    public static final class SlotPresenter implements AdFetcher.Listener {
        final SdkInstance sdkInstance;

        public SlotPresenter(SdkInstance sdkInstance) {
            this.sdkInstance = sdkInstance;
        }

        @Override
        public final void onSlotsLoaded(List<AdSlot> slots) {
            // An empty list is ignored, and only the first slot is presented; any further slots
            // are dropped.
            if (!(slots.size() > 0)) {
                return;
            }

            AdPresenter.getInstance().present(slots.get(0));
        }
    }

    public static final class ActiveStateReporter implements ConfigManager.ConfigListener {
        final SdkInstance sdkInstance;

        public ActiveStateReporter(SdkInstance sdkInstance) {
            this.sdkInstance = sdkInstance;
        }

        @Override
        public final void onConfigAvailable(CacheEntry entry) {
            // The callback is checked on every call because it is a public field that may be set
            // or cleared at any time.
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

        @Override
        public final void onConfigFailed() {
            // A config failure is reported as inactive.
            if (sdkInstance.callback != null) {
                sdkInstance.callback.onActiveChanged(false);
            }
        }
    }
}
