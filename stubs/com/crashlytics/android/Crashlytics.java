package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics, a crash-reporting service: the keys it would attach go nowhere. */
public class Crashlytics extends Kit {

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }

    public static void setString(String key, String value) {
    }
}
