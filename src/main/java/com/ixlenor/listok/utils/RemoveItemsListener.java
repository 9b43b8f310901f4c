/*
 * Once the catalogue is read, nulls pMap/<shop> and pTMap/<shop> of every product in one update
 * relative to itemsRef, so both maps lose that shop together.
 */
package com.ixlenor.listok.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Drops a removed shop's price and price type from every product of the catalogue.
 */
public final class RemoveItemsListener implements ValueEventListener {

    final String shopKey;
    final DatabaseReference itemsRef;

    public RemoveItemsListener(String shopKey, DatabaseReference itemsRef) {
        this.shopKey = shopKey;
        this.itemsRef = itemsRef;
    }

    @Override
    public void onDataChange(DataSnapshot items) {
        Map<String, Object> update = new HashMap<>();
        for (DataSnapshot item : items.getChildren()) {
            update.put(item.getKey() + "/pMap/" + shopKey, null);
            update.put(item.getKey() + "/pTMap/" + shopKey, null);
        }
        // An empty catalogue still sends an update, with no paths.
        itemsRef.updateChildren(update);
    }

    /**
     * A cancelled read writes nothing, so prices stay.
     */
    @Override
    public void onCancelled(DatabaseError error) {
    }
}
