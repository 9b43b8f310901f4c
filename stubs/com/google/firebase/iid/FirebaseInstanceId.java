package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

/**
 * Stand-in for the instance id: one push token for this install, kept in its own preferences. The
 * start that makes it tells the app's token service (INSTANCE_ID_EVENT), as the SDK does.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, even before start runs; the library's getToken can return null while a
     * token is still being fetched.
     */
    public String getToken() {
        return token;
    }

    /** Run when the app starts a Firebase app, as the SDK starts its components then. */
    public static synchronized void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String stored = prefs.getString("token", null);
        if (stored != null) {
            INSTANCE.token = stored;
            return;
        }
        prefs.edit().putString("token", INSTANCE.token).apply();
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
            context.startService(new Intent(event).setClassName(context, service.serviceInfo.name));
        }
    }
}
