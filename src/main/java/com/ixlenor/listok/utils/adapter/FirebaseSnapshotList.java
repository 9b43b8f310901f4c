package com.ixlenor.listok.utils.adapter;

import com.google.firebase.database.a_2;
import com.google.firebase.database.b_2;
import com.google.firebase.database.c;
import com.google.firebase.database.k;
import com.google.firebase.database.o;

import java.util.ArrayList;

/**  A light-weight {@link ArrayList} wrapper around a query that keeps its snapshots in sync
 * with the query's child events. Used by {@link FirebaseListAdapter}.
 */
public final class FirebaseSnapshotList implements a_2 {
    /** Used for handling underlying datachanges. */
    public interface ChangeListener {
        /**
         * Codes for the kind of change; notifyListeners takes one but onChanged does not receive
         * it, so every kind is reported the same way.
         */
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
     * Set by the adapter; when it is null, changes are applied silently.
     */
    ChangeListener listener;

    public ArrayList<b_2> snapshots;

    k query;

    public final b_2 getItem(final int index) {
        // An index at or past the end returns the first snapshot instead; on an empty list this
        // still throws.
        if (this.snapshots.size() <= index) {
            return this.snapshots.get(0);
        } else {
            return this.snapshots.get(index);
        }
    }

    /**
     * Linear scan, so every update costs O(n) in the list size.
     */
    private int indexOfKey(String key) {
        int index = 0;
        for (b_2 snapshot : this.snapshots) {
            if (snapshot.a.c().equals(key)) {
                return index;
            } else {
                index++;
            }
        }
        // Any update naming a key not held here throws, so the list must have seen the earlier
        // insert.
        throw new IllegalArgumentException("Key not found");
    }

    public FirebaseSnapshotList(k query) {
        this.query = query;
        snapshots = new ArrayList<b_2>();
        // This list and childListener are both passed to the query; cleanup in the adapter hands
        // the same two objects back.
        this.query.a(this);
        this.query.a(childListener);
    }
    /**
     * Only triggers a refresh; the snapshot order and contents are kept by this class's own
     * callbacks.
     */
    o childListener = new o() {
        @Override
        public final void a(b_2 argSnapshot) {
            notifyListeners(ChangeListener.ChangeType.CHANGED);
        }

        @Override
        public final void a(c argError) {
        }
    };

    @Override
    public final void a(final b_2 s, final String previousKey) {
        // A null previousKey puts the snapshot at the front; otherwise it goes directly after
        // previousKey.
        int index = previousKey != null ? indexOfKey(previousKey) + 1 : 0;
        this.snapshots.add(index, s);
        notifyListeners(ChangeListener.ChangeType.ADDED);
    }

    @Override
    public final void a(final b_2 s) {
        int index = indexOfKey(s.a.c());
        this.snapshots.set(index, s);
        notifyListeners(ChangeListener.ChangeType.CHANGED);
    }

    @Override
    public final void b(final b_2 s, final String previousKey) {
        int oldIndex = indexOfKey(s.a.c());
        // Removing first matters: indexOfKey(previousKey) must be found in the list without the
        // moved entry, or the new index could be off by one.
        this.snapshots.remove(oldIndex);

        int newIndex = previousKey == null ? 0 : indexOfKey(previousKey) + 1;
        this.snapshots.add(newIndex, s);
        notifyListeners(ChangeListener.ChangeType.MOVED);
    }

    @Override
    public final void b(final b_2 s) {
        int index = indexOfKey(s.a.c());
        this.snapshots.remove(index);
        notifyListeners(ChangeListener.ChangeType.REMOVED);
    }
    
    final void notifyListeners(int changeType) {
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }
}
