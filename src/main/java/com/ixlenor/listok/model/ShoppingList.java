/*
 * Shared shopping-list entry for Firebase: list id and name, shop name, owner email, owner's shop,
 * a new-message map and a notify flag. Firebase fills it through the public no-argument
 * constructor and getters, and toMap writes all seven fields. Only the shop name, the message map
 * and the notify flag have setters, so the identity fields are fixed after construction.
 */
package com.ixlenor.listok.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class ShoppingList {

    String listId;
    String listName;
    String shopName;
    String ownerEmail;
    String ownerShop;
    /**
     * Left null by both constructors until setNewMesMap; toMap then writes a null value.
     */
    HashMap<String, Object> newMesMap;
    boolean showNotify;

    /**
     * Needed by Firebase to create instances before filling their fields.
     */
    public ShoppingList() {
    }

    /**
     * Sets notify explicitly to false; the message map is not set.
     */
    public ShoppingList(String listId, String listName, String shopName, String ownerEmail, String ownerShop) {
        this.listId = listId;
        this.listName = listName;
        this.shopName = shopName;
        this.ownerEmail = ownerEmail;
        this.ownerShop = ownerShop;
        this.showNotify = false;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("listId", listId);
        result.put("listName", listName);
        result.put("shopName", shopName);
        result.put("ownerEmail", ownerEmail);
        result.put("ownerShop", ownerShop);
        result.put("newMesMap", newMesMap);
        result.put("showNotify", showNotify);
        return result;
    }

    public String getListId() {
        return listId;
    }

    public String getListName() {
        return listName;
    }

    public String getShopName() {
        return shopName;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public String getOwnerShop() {
        return ownerShop;
    }

    public HashMap<String, Object> getNewMesMap() {
        return newMesMap;
    }

    /**
     * Replaces the map reference; the given map is not copied.
     */
    public void setNewMesMap(HashMap<String, Object> newMesMap) {
        this.newMesMap = newMesMap;
    }

    public boolean isShowNotify() {
        return showNotify;
    }

    public void setShowNotify(boolean showNotify) {
        this.showNotify = showNotify;
    }

    /**
     * Can change after construction, unlike the other identity fields.
     */
    public void setShopName(String shopName) {
        this.shopName = shopName;
    }
}
