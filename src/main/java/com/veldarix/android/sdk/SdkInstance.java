package com.veldarix.android.sdk;

import com.veldarix.android.sdk.ui.ad.AdCallback;
import com.veldarix.android.sdk.ui.ad.AdViewController;

import java.util.HashMap;
import java.util.Map;

public class SdkInstance {
    public static final String TAG;

    static {
        TAG = "com.veldarix.android.sdk.a";
    }

    private static SdkInstance instance;

    /**
     * Synchronized so concurrent first calls all get the same single instance.
     */
    private static synchronized SdkInstance getOrCreateInstance() {
        if (instance == null) {
            instance = new SdkInstance();
        }

        return instance;
    }

    private SdkInstance() {
        params = new HashMap<>();
    }

    public static SdkInstance getInstance() {
        return getOrCreateInstance();
    }

    /**
     * These are public fields set by other code. params starts as an empty map; the others start
     * as null or false.
     */
    public boolean initialized;
    public com.veldarix.android.sdk.ui.ad.AdManager adManager;
    public String sessionToken;
    public Map<String, String> params;
    public AdCallback callback;
    public AdViewController viewController;
}
