/*
 * Keeps an ordered list of snapshots in step with a database query. The constructor registers the
 * object itself for child events and valueListener for value events. Each child callback finds the
 * affected position by key through indexOfKey, edits snapshots, then calls notifyListeners, which
 * forwards to the single ChangeListener if one is set. FirebaseListAdapter sets that listener and
 * removes both registrations in cleanup.
 */
package com.ixlenor.listok.utils.adapter;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**  A light-weight {@link ArrayList} wrapper around a query that keeps its snapshots in sync
 * with the query's child events. Used by {@link FirebaseListAdapter}.
 */
public final class FirebaseSnapshotList implements ChildEventListener {
    /** Used for handling underlying datachanges. */
    public interface ChangeListener {
        public final class ChangeType {
            public static final int ADDED = 1;
            public static final int CHANGED = 2;
            public static final int REMOVED = 3;
            public static final int MOVED = 4;
            private static final int[] VALUES = { ADDED, CHANGED, REMOVED, MOVED };
            protected ChangeType() {
            }
        }

        /** Whenever data is changed, including addition and subtraction. */
        public void onChanged();
    }
    /**
     * Set by the owning adapter; while it is null, changes still update snapshots but nobody is
     * told.
     */
    ChangeListener listener;

    public ArrayList<DataSnapshot> snapshots;

    Query query;

    public final DataSnapshot getItem(final int index) {
        // An index at or past the end falls back to the first snapshot, so on an empty list get(0)
        // still throws.
        if (this.snapshots.size() <= index) {
            return this.snapshots.get(0);
        } else {
            return this.snapshots.get(index);
        }
    }

    private int indexOfKey(String key) {
        int index = 0;
        for (DataSnapshot snapshot : this.snapshots) {
            if (snapshot.getRef().getKey().equals(key)) {
                return index;
            } else {
                index++;
            }
        }
        // None of the callbacks catch this, so a key absent from snapshots makes that callback
        // fail.
        throw new IllegalArgumentException("Key not found");
    }

    public FirebaseSnapshotList(Query query) {
        this.query = query;
        snapshots = new ArrayList<DataSnapshot>();
        // This list and valueListener are both passed to the query; cleanup in the adapter hands
        // the same two objects back.
        this.query.addChildEventListener(this);
        // valueListener is assigned by its field initializer, which runs before the constructor
        // body, so it is already set when registered here.
        this.query.addValueEventListener(valueListener);
    }
    ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public final void onDataChange(DataSnapshot argSnapshot) {
            notifyListeners(ChangeListener.ChangeType.CHANGED);
        }

        @Override
        public final void onCancelled(DatabaseError argError) {
        }
    };

    @Override
    public final void onChildAdded(final DataSnapshot s, final String previousKey) {
        // A null previousKey puts the child first; otherwise it goes right after its predecessor,
        // e.g. [a, b] with previousKey a becomes [a, s, b].
        int index = previousKey != null ? indexOfKey(previousKey) + 1 : 0;
        this.snapshots.add(index, s);
        notifyListeners(ChangeListener.ChangeType.ADDED);
    }

    @Override
    public final void onChildChanged(final DataSnapshot s, final String previousChildName) {
        int index = indexOfKey(s.getRef().getKey());
        this.snapshots.set(index, s);
        notifyListeners(ChangeListener.ChangeType.CHANGED);
    }

    @Override
    public final void onChildMoved(final DataSnapshot s, final String previousKey) {
        int oldIndex = indexOfKey(s.getRef().getKey());
        // Removing first matters because removal shifts later indices: for [a, b, c] moving a
        // after c gives [b, c], indexOfKey(c) = 1, so a lands at 2 as [b, c, a].
        this.snapshots.remove(oldIndex);

        int newIndex = previousKey == null ? 0 : indexOfKey(previousKey) + 1;
        this.snapshots.add(newIndex, s);
        notifyListeners(ChangeListener.ChangeType.MOVED);
    }

    @Override
    public final void onChildRemoved(final DataSnapshot s) {
        int index = indexOfKey(s.getRef().getKey());
        this.snapshots.remove(index);
        notifyListeners(ChangeListener.ChangeType.REMOVED);
    }

    @Override
    public final void onCancelled(DatabaseError error) {
    }
    
    final void notifyListeners(int changeType) {
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }
}
