/*
 * Moving reads every node under the anonymous uid in parallel and counts down the answers. It then
 * rewrites the uid to the e-mail key and writes everything to the default app in one update. Only
 * after that succeeds does deleteUserData remove the anonymous copy and switch App and the
 * preferences. Throwing the data away calls deleteUserData alone, and resultListener hears the
 * outcome of either path.
 */
package com.ixlenor.listok.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;

import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * Settles an anonymous account when its user signs in: its data is either moved to the signed-in
 * account, with the anonymous uid replaced by the encoded e-mail, or thrown away. Anonymous data
 * lives in the "anonimDb" app under the uid, signed-in data in the default app. Afterwards App and
 * the preferences point at the signed-in account.
 */
public final class UserDataSync {

    /** Every node that holds an account's data, keyed by the account first. */
    private static final String[] NODES = {"users", "userShops", "userLists", "listItems", "userItems",
            "userCategories", "userUnits", "userCurrency", "pImages", "sharedWith", "chat", "userChats"};

    /**
     * success true comes with a null message; false comes with Firebase's error message.
     */
    public interface ResultListener {
        void onResult(boolean success, String errorMessage);
    }

    /**
     * Must be set before migrateAnonymousData or deleteUserData, since every callback calls it
     * without a null check.
     */
    public ResultListener resultListener;
    private final Context context;
    private final String uid;
    private final String encodedEmail;
    private final String name;
    private final String photoUri;

    /** Options of the separate Firebase app that keeps anonymous users' data. */
    public static FirebaseOptions createFirebaseApp() {
        return new FirebaseOptions.Builder()
                .setApplicationId("listok-guest")
                .setDatabaseUrl("https://listok-guest.firebaseio.example")
                .build();
    }

    /** For moving the anonymous account uid to a new account with this key, name and picture. */
    public UserDataSync(Context context, String uid, String encodedEmail, String name, String photoUri) {
        this.context = context;
        this.uid = uid;
        this.encodedEmail = encodedEmail;
        this.name = name;
        this.photoUri = photoUri;
    }

    /**
     * For the anonymous account uid and the account in App.encodedEmail: throwing the anonymous
     * data away, or moving it with the anonymous profile's own name and picture.
     */
    public UserDataSync(Context context, String uid) {
        this(context, uid, App.encodedEmail, null, null);
    }

    private static FirebaseDatabase anonymousDatabase() {
        // FirebaseApp.getInstance throws IllegalStateException if the app named anonimDb has not
        // been initialised.
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance("anonimDb"));
    }

    public void migrateAnonymousData() {
        final Map<String, Object> update = new HashMap<>();
        // A one-element array lets the listeners decrement a shared counter, since a captured
        // local int could not be changed from inside them.
        final int[] left = {NODES.length};
        for (final String node : NODES) {
            anonymousDatabase().getReference(node).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Absent nodes add nothing; present ones replace the whole node/<email> value
                    // in the signed-in database, overwriting what is there.
                    if (snapshot.exists()) update.put(node + "/" + encodedEmail, withEmailKey(snapshot.getValue()));
                    // The answer that brings the count to zero starts the write. A cancelled read
                    // never decrements, so in that case nothing is written and the listener hears
                    // false for each failure.
                    if (--left[0] == 0) writeMigrated(update);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    resultListener.onResult(false, error.getMessage());
                }
            });
        }
    }

    private void writeMigrated(Map<String, Object> update) {
        // The migrated profile gets the e-mail key as its email field and, from the first
        // constructor, the new name and picture; with no users node this step is skipped.
        Object profile = update.get("users/" + encodedEmail);
        if (profile instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = (Map<String, Object>) profile;
            fields.put("email", encodedEmail);
            if (name != null) {
                fields.put("name", name);
                fields.put("imageUrl", photoUri);
            }
        }
        FirebaseDatabase.getInstance(FirebaseApp.getInstance()).getReference()
                .updateChildren(update, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error != null) {
                            resultListener.onResult(false, error.getMessage());
                        } else {
                            // Deleting only after the copy succeeded means a failed write leaves
                            // the anonymous data in place.
                            deleteUserData(false);
                        }
                    }
                });
    }

    /** Copies a stored value with every key and text equal to the anonymous uid changed to the e-mail key. */
    private Object withEmailKey(Object value) {
        // For example, with uid u and key k, {u: {owner: u, n: 3}} becomes {k: {owner: k, n: 3}};
        // only whole matches change, so a text merely containing u is kept.
        if (value instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = (String) e.getKey();
                out.put(key.equals(uid) ? encodedEmail : key, withEmailKey(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(withEmailKey(item));
            return out;
        }
        // Numbers, booleans and other texts pass through unchanged.
        return uid.equals(value) ? encodedEmail : value;
    }

    /**
     * Removes the anonymous account's data, then switches App to the signed-in account. Callers
     * pass false for deleteLocalFiles, so cached pictures stay.
     */
    public void deleteUserData(boolean deleteLocalFiles) {
        Map<String, Object> update = new HashMap<>();
        // Every node is cleared, whether present or not.
        for (String node : NODES) update.put(node + "/" + uid, null);
        anonymousDatabase().getReference().updateChildren(update, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    resultListener.onResult(false, error.getMessage());
                    return;
                }
                // This runs only after the anonymous data is gone; later database calls go to the
                // default app.
                App.database = FirebaseApp.getInstance();
                App.anonymousUser = false;
                // The second constructor passes App.encodedEmail, so the value stays as it was.
                if (encodedEmail != null) App.encodedEmail = encodedEmail;
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefs.putBoolean("anonimUser", false).putString("ENCODED_EMAIL", App.encodedEmail);
                // Name and picture are saved only when given, so the second constructor leaves the
                // stored ones.
                if (name != null) prefs.putString("USER_NAME", name).putString("USER_IMAGE", photoUri);
                prefs.apply();
                resultListener.onResult(true, null);
            }
        });
    }
}
