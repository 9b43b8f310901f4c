package com.ixlenor.listok.widget.a;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.a_2;
import com.ixlenor.listok.model.ShoppingList2;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ActiveListSync;

import java.util.HashMap;

/**
 * ActiveListSync plus the list's sharing users (items2) and the list object itself. Their changes
 * go out through the same delayed NotifyTask.
 */
public class FirebaseListSync extends ActiveListSync {
    public HashMap<String, UserProfile> items2;
    private DatabaseReference childRef, valueRef;
    public ShoppingList2 list;

    public FirebaseListSync(Query databaseReference, Query databaseReference2, Query databaseReference3, DatabaseReference databaseReference4, DatabaseReference databaseReference5) {
        super(databaseReference, databaseReference2, databaseReference3);
        this.childRef = databaseReference4;
        this.valueRef = databaseReference5;
        items2 = new HashMap<>();
        // Listeners attach here and detach only in release, so every instance must be released.
        databaseReference4.a(childListener3);
        databaseReference5.a(valueListener2);
    }

    @Override
    public void release() {
        super.release();
        childRef.b(childListener3);
        valueRef.c(valueListener2);
        // items2 is null after release, so no callback may run afterwards.
        items2 = null;
    }

    private ValueEventListener valueListener2 = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // list becomes null when the node does not exist.
            if (dataSnapshot.a())
                list = dataSnapshot.getValue(ShoppingList2.class);
            else
                list = null;
            handler.postDelayed(FirebaseListSync.this.new NotifyTask(), delay);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    private a_2 childListener3 = new a_2() {

        @Override
        public void a(DataSnapshot dataSnapshot, String s) {
            items2.put(dataSnapshot.a.c(), dataSnapshot.getValue(UserProfile.class));
            // Clearing pending posts first collapses a burst of child events into one
            // notification, sent delay ms after the last. This also drops other NotifyTask posts
            // on the same handler.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(FirebaseListSync.this.new NotifyTask(), delay);
        }

        @Override
        public void a(DataSnapshot dataSnapshot) {
            items2.put(dataSnapshot.a.c(), dataSnapshot.getValue(UserProfile.class));
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(FirebaseListSync.this.new NotifyTask(), delay);
        }

        @Override
        public void b(DataSnapshot dataSnapshot) {
            items2.remove(dataSnapshot.a.c());
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(FirebaseListSync.this.new NotifyTask(), delay);
        }

        @Override
        public void b(DataSnapshot dataSnapshot, String s) {
        }
    };
}
