package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Stand-in for a Realtime Database location: reads through Query, writes to the in-memory tree. */
public class DatabaseReference extends Query {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];
    private static final Random random = new Random();

    /** Told once a write has been applied; a null error means success. */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path, null, -1);
    }

    public DatabaseReference child(String path) {
        // Segments are not checked here, where the real child() throws a DatabaseException on
        // characters such as . # $ [ ].
        return new DatabaseReference(repo, Repo.join(this.path, path));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child with a unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    public void setValue(Object value) {
        // The write goes into the in-memory tree before the call returns, and the call returns
        // nothing, where the real setValue returns a Task.
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        writes.put(path, value);
        repo.write(writes);
    }

    public void removeValue() {
        setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null);
        complete(listener);
    }

    /** Each key is a path below this location; its value replaces that whole subtree. */
    public void updateChildren(Map<String, Object> update) {
        // Overlapping paths are written in map order here, where the real call rejects an update
        // whose paths overlap.
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(Repo.join(path, e.getKey()), e.getValue());
        }
        repo.write(writes);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        complete(listener);
    }

    private void complete(final CompletionListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    /** Nothing is cached on the device here, so there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(repo.url);
        try {
            for (String segment : path) out.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return path.isEmpty() ? out.append('/').toString() : out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
