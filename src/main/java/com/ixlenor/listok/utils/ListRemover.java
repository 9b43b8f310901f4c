/*
 * Each method builds a map of paths, with null to delete or a number to renumber, and sends it
 * with one updateChildren so all changes land together. removeList works from the owner's paths
 * and the members in sharedWith. removeSharedList works only from the signed-in user's own
 * entries. removeCategory deletes one node directly.
 */
package com.ixlenor.listok.utils;

import android.app.Activity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Removes lists and categories with one multi-path write each.
 */
public final class ListRemover {

    /**
     * Deletes the list for everyone: the owner's entry, its items, members and chat, each member's
     * shared copy and chat entry. The lists left in the shop are numbered again in their order.
     */
    public static void removeList(Activity activity, HashMap<String, UserProfile> sharedWith, UserList list,
                                  String listId, int position, ArrayList<DataSnapshot> snapshots) {
        String owner = list.getOwner();
        String path = "/" + owner + "/" + list.getShop() + "/" + listId;
        Map<String, Object> update = new HashMap<>();
        update.put("userLists" + path, null);
        update.put("listItems" + path, null);
        update.put("sharedWith" + path, null);
        update.put("chat" + path, null);
        // With no members, only the owner's four nodes are removed.
        if (sharedWith != null) {
            for (UserProfile user : sharedWith.values()) {
                // The owner is skipped here because the owner's copy lives under the shop, not
                // shareShop; every member, owner included, loses the chat entry.
                if (!user.getEmail().equals(owner)) update.put("userLists/" + user.getEmail() + "/shareShop/" + listId, null);
                update.put("userChats/" + user.getEmail() + "/" + list.getLang() + "/" + listId, null);
            }
        }
        // Remaining lists get consecutive negative positions ending at -1: with four snapshots and
        // position 1, indexes 0, 2 and 3 get -3, -2 and -1.
        int next = -(snapshots.size() - 1);
        for (int i = 0; i < snapshots.size(); i++) {
            // Keys are written under the owner's shop, so snapshots must be that shop's lists,
            // with the removed one at position.
            if (i != position) update.put("userLists/" + owner + "/" + list.getShop() + "/" + snapshots.get(i).getKey() + "/position", next++);
        }
        FirebaseDatabase.getInstance(App.database).getReference().updateChildren(update);
    }

    /** Takes the signed-in user out of a list that someone shared with them. */
    public static void removeSharedList(Activity activity, HashMap<String, UserProfile> sharedWith, UserList list,
                                        String listId, int position, ArrayList<DataSnapshot> snapshots) {
        Map<String, Object> update = new HashMap<>();
        update.put("userLists/" + App.encodedEmail + "/shareShop/" + listId, null);
        // Only this user's membership, shared copy and chat entry go; the owner's list stays.
        update.put("sharedWith/" + list.getOwner() + "/" + list.getShop() + "/" + listId + "/" + App.encodedEmail, null);
        update.put("userChats/" + App.encodedEmail + "/" + list.getLang() + "/" + listId, null);
        FirebaseDatabase.getInstance(App.database).getReference().updateChildren(update);
    }

    public static void removeCategory(String encodedEmail, String categoryKey) {
        FirebaseDatabase.getInstance(App.database).getReference("userCategories").child(encodedEmail)
                .child(App.language).child(categoryKey).removeValue();
    }
}
