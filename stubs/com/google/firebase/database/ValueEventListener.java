package com.google.firebase.database;

/** Stand-in for the value listener: told the whole value now and after each change. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
