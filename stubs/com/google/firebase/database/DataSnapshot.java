package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for an immutable copy of the data at one location, as a listener receives it. */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    /** Maps come back as HashMap, numbers as Long or Double. */
    public Object getValue() {
        return ClassMapper.toPlain(value);
    }

    public <T> T getValue(Class<T> type) {
        return ClassMapper.convert(value, type);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Repo.valueAt(value, Repo.segments(path)));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** In the order of the query that produced this snapshot, else by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
