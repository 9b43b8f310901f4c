package com.google.android.gms.ads;

/** Stand-in for the banner sizes. */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
