/*
 * Adds two live Firebase listeners to ActiveListSync, both registered in the constructor: child
 * events for the members and value events for the list node. Each event updates members or list,
 * then posts RefreshTask on the inherited handler after the inherited delay. release detaches both
 * along with the parent's listeners.
 */
package com.ixlenor.listok.widget.a;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.ChildEventListener;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ActiveListSync;

import java.util.HashMap;

/**
 * ActiveListSync plus the list's sharing users (members) and the list object itself. Their changes
 * go out through the same delayed RefreshTask.
 */
public class FirebaseListSync extends ActiveListSync {
    /**
     * Keyed by each member's child key under membersRef.
     */
    public HashMap<String, UserProfile> members;
    private DatabaseReference membersRef, listRef;
    /**
     * Set to null when the list node does not exist.
     */
    public UserList list;

    public FirebaseListSync(Query itemsQuery, Query categoriesQuery, Query userQuery, DatabaseReference membersRef, DatabaseReference listRef) {
        super(itemsQuery, categoriesQuery, userQuery);
        this.membersRef = membersRef;
        this.listRef = listRef;
        members = new HashMap<>();
        // Field initializers run after super(...) returns, so both listener fields are already set
        // when they are registered here.
        membersRef.addChildEventListener(membersListener);
        listRef.addValueEventListener(listListener);
    }

    @Override
    public void release() {
        super.release();
        membersRef.removeEventListener(membersListener);
        listRef.removeEventListener(listListener);
        // members is null after release, so no callback may run afterwards.
        members = null;
    }

    /**
     * Unlike the member events, this listener does not clear pending posts first. Two quick list
     * changes therefore queue two RefreshTask runs.
     */
    private ValueEventListener listListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists())
                list = dataSnapshot.getValue(UserList.class);
            else
                list = null;
            handler.postDelayed(FirebaseListSync.this.new RefreshTask(), delay);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    private ChildEventListener membersListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            members.put(dataSnapshot.getRef().getKey(), dataSnapshot.getValue(UserProfile.class));
            // Clearing pending posts first collapses a burst of child events into one
            // notification, sent delay ms after the last. This also drops other RefreshTask posts
            // on the same handler.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(FirebaseListSync.this.new RefreshTask(), delay);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            // A changed member replaces its entry under the same key.
            members.put(dataSnapshot.getRef().getKey(), dataSnapshot.getValue(UserProfile.class));
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(FirebaseListSync.this.new RefreshTask(), delay);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // Removal is keyed by child key, matching how members were put.
            members.remove(dataSnapshot.getRef().getKey());
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(FirebaseListSync.this.new RefreshTask(), delay);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }
    };
}
