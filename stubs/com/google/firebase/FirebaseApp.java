package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for FirebaseApp: a named set of options. The default app exists from the start, as the
 * real SDK sets it up from the build's resources before the Application runs.
 */
public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (APPS.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(name, options);
        APPS.put(name, app);
        com.google.firebase.iid.FirebaseInstanceId.start(context);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        // Creates the default app with fixed options; the real getInstance() throws
        // IllegalStateException when no default app was initialized.
        if (!APPS.containsKey(DEFAULT_APP_NAME)) {
            APPS.put(DEFAULT_APP_NAME, new FirebaseApp(DEFAULT_APP_NAME, new FirebaseOptions.Builder()
                    .setApplicationId("listok")
                    .setDatabaseUrl("https://listok.firebaseio.example")
                    .build()));
        }
        return APPS.get(DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp getInstance(String name) {
        if (DEFAULT_APP_NAME.equals(name)) return getInstance();
        FirebaseApp app = APPS.get(name);
        if (app == null) throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        // The default app is created here too, so the list is never empty, unlike the real one.
        getInstance();
        return new ArrayList<>(APPS.values());
    }

    /** Drops every app and the data of its services, as the real SDK's test hook does. */
    public static synchronized void clearInstancesForTest() {
        APPS.clear();
        com.google.firebase.database.FirebaseDatabase.clearForTest();
        com.google.firebase.auth.FirebaseAuth.clearForTest();
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
