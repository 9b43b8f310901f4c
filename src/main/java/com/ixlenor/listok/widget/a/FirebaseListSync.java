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
 * ActiveListSync plus the list's sharing users (items2) and the list object itself. Their changes
 * go out through the same delayed RefreshTask.
 */
public class FirebaseListSync extends ActiveListSync {
    public HashMap<String, UserProfile> items2;
    private DatabaseReference childRef, valueRef;
    public UserList list;

    public FirebaseListSync(Query databaseReference, Query databaseReference2, Query databaseReference3, DatabaseReference databaseReference4, DatabaseReference databaseReference5) {
        super(databaseReference, databaseReference2, databaseReference3);
        this.childRef = databaseReference4;
        this.valueRef = databaseReference5;
        items2 = new HashMap<>();
        // Listeners attach here and detach only in release, so every instance must be released.
        databaseReference4.addChildEventListener(childListener3);
        databaseReference5.addValueEventListener(valueListener2);
    }

    @Override
    public void release() {
        super.release();
        childRef.removeEventListener(childListener3);
        valueRef.removeEventListener(valueListener2);
        // items2 is null after release, so no callback may run afterwards.
        items2 = null;
    }

    private ValueEventListener valueListener2 = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // list becomes null when the node does not exist.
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

    private ChildEventListener childListener3 = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            items2.put(dataSnapshot.getRef().getKey(), dataSnapshot.getValue(UserProfile.class));
            // Clearing pending posts first collapses a burst of child events into one
            // notification, sent delay ms after the last. This also drops other RefreshTask posts
            // on the same handler.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(FirebaseListSync.this.new RefreshTask(), delay);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            items2.put(dataSnapshot.getRef().getKey(), dataSnapshot.getValue(UserProfile.class));
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(FirebaseListSync.this.new RefreshTask(), delay);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            items2.remove(dataSnapshot.getRef().getKey());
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
