package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric, which starts crash-reporting kits; a crash service cannot be had here. */
public final class Fabric {
    /**
     * Empty: no kit is started, while the library initializes each given kit.
     */
    public static void with(Context context, Kit... kits) {
    }
}
