/*
 * Shop record for Firebase that is also Serializable, with a name, a sort position and a
 * default-shop flag. Firebase fills it through the no-argument constructor and getters, and toMap
 * writes the three fields. equals and hashCode use only the database key.
 */
package com.ixlenor.listok.model;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Shop implements Serializable {
    /**
     * Set from the database node key; not part of toMap.
     */
    public String key;
    private String shopName;
    private int position;
    /**
     * Only settable after construction; new shops start with false.
     */
    private boolean defShop;

    @SuppressWarnings("UnusedDeclaration")
    public Shop() {
    }

    public Shop(String shopName, int position) {
        this.shopName = shopName;
        this.position = position;
    }

    /**
     * Excluded from Firebase serialization; writes name, position and the default flag.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("shopName", shopName);
        result.put("position", position);
        result.put("defShop", defShop);
        return result;
    }

    public String getShopName() {
        return shopName;
    }

    public int getPosition() {
        return position;
    }

    public boolean isDefShop() {
        return defShop;
    }

    public void setDefShop(boolean defShop) {
        this.defShop = defShop;
    }

    /**
     * Null is not an instance and returns false; two shops with null keys are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Shop)) {
            return false;
        } else {
            Shop item = (Shop) obj;
            if (key == null ? item.key != null : !key.equals(item.key)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Only key is hashed, matching equals; a null key gives 159.
     */
    public int hashCode() {
        int result = 3;
        result = 53 * result + (key != null ? key.hashCode() : 0);
        return result;
    }
}
