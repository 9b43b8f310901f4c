/*
 * Receives the categories read and forms the last step of a shop removal. The caller's map of
 * pending writes grows by one path per category, then goes out in a single update from root.
 */
package com.ixlenor.listok.utils;

import android.app.ProgressDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;

import java.util.HashMap;

/**
 * Finishes removing a shop: adds the removal of the shop's rank from every category to the
 * collected writes, sends them all at once and closes the progress dialog.
 */
public final class RemoveShopListener implements ValueEventListener {

    /**
     * Owned by the caller and changed here, so it must not be reused after the listener runs.
     */
    final HashMap<String, Object> update;
    final String encodedEmail;
    final String shopKey;
    final DatabaseReference root;
    final ProgressDialog progressDialog;

    public RemoveShopListener(HashMap<String, Object> update, String encodedEmail, String shopKey,
                              DatabaseReference root, ProgressDialog progressDialog) {
        this.update = update;
        this.encodedEmail = encodedEmail;
        this.shopKey = shopKey;
        this.root = root;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onDataChange(DataSnapshot categories) {
        for (DataSnapshot category : categories.getChildren()) {
            // The shop's entry in each category's position map is nulled; with no categories, only
            // the caller's writes go out.
            update.put("/userCategories/" + encodedEmail + "/" + App.language + "/" + category.getKey() + "/position/" + shopKey, null);
        }
        root.updateChildren(update);
        // The dialog closes once the write is issued, before it completes.
        progressDialog.dismiss();
    }

    @Override
    public void onCancelled(DatabaseError error) {
        // On a cancelled read nothing is written, the collected writes included.
        progressDialog.dismiss();
    }
}
