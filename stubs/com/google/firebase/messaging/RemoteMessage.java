package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a push message: its data map, and a notification part when one was sent. */
public class RemoteMessage {

    private final Bundle bundle;

    /** Stand-in for the notification part of a message. */
    public static class Notification {
    }

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The string extras, without the keys that the transport itself uses. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * Only tells whether a notification part exists; the returned Notification holds nothing,
     * while the library's gives the sent title and body.
     */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) return new Notification();
        }
        return null;
    }
}
