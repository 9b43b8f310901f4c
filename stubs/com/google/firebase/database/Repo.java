package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Realtime Database server: one JSON tree in memory, shared by every client of the
 * process that names the same database URL. Values are Map (children sorted by key), String,
 * Boolean, Long or Double; empty maps are never stored. Listener events go to the main looper.
 */
final class Repo {

    private static final Map<String, Repo> REPOS = new HashMap<>();

    /** Firebase key order: keys that are 32-bit integers first, by value; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    final String url;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private Repo(String url) {
        this.url = url;
    }

    static synchronized Repo get(String url) {
        Repo repo = REPOS.get(url);
        if (repo == null) {
            repo = new Repo(url);
            REPOS.put(url, repo);
        }
        return repo;
    }

    static synchronized void clearAll() {
        REPOS.clear();
    }

    static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Returns a copy of node with value put at path; the maps on the way are copied, not changed. */
    @SuppressWarnings("unchecked")
    private static Object putAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        Object child = putAt(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) copy.remove(path.get(index));
        else copy.put(path.get(index), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Turns what the app writes into stored form; ServerValue.TIMESTAMP becomes the time now. */
    @SuppressWarnings("unchecked")
    static Object normalize(Object value, long now) {
        if (value == null) return null;
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null) out.put(e.getKey(), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof List) {
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i), now);
                if (child != null) out.put(String.valueOf(i), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        // The real client serializes app objects through their getters and fields, while here they
        // are rejected.
        throw new DatabaseException("Failed to parse node with class " + value.getClass());
    }

    /** Applies all writes (path to value, null deletes) at once, then tells the listeners. */
    void write(Map<List<String>, Object> writes) {
        long now = System.currentTimeMillis();
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            List<List<String>> changed = new ArrayList<>();
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
                root = putAt(root, w.getKey(), 0, normalize(w.getValue(), now));
                changed.add(w.getKey());
            }
            for (List<String> path : writes.keySet()) {
                if (path.size() >= 4 && path.get(0).equals("listItems")) countItems(path.subList(1, 4), changed);
            }
            for (Registration r : new ArrayList<>(registrations)) {
                for (List<String> path : changed) {
                    if (related(path, r.query.path)) {
                        r.update(events);
                        break;
                    }
                }
            }
        }
        post(events);
    }

    /**
     * What the server does when a list's items change: the owner's entry of the list and each
     * member's shareShop entry, where they exist, get goodsNumber ("bought/all") and listP (the
     * sum of the items' totalP).
     */
    private void countItems(List<String> list, List<List<String>> changed) {
        String owner = list.get(0), shop = list.get(1), key = list.get(2);
        int bought = 0, all = 0;
        BigDecimal sum = new BigDecimal(0);
        Object items = valueAt(root, segments("listItems/" + owner + "/" + shop + "/" + key));
        if (items instanceof Map) {
            for (Object item : ((Map<?, ?>) items).values()) {
                all++;
                if (Boolean.TRUE.equals(valueAt(item, Collections.singletonList("bought")))) bought++;
                Object totalP = valueAt(item, Collections.singletonList("totalP"));
                if (totalP instanceof Number) sum = sum.add(BigDecimal.valueOf(((Number) totalP).doubleValue()));
            }
        }
        List<List<String>> entries = new ArrayList<>();
        entries.add(segments("userLists/" + owner + "/" + shop + "/" + key));
        Object members = valueAt(root, segments("sharedWith/" + owner + "/" + shop + "/" + key));
        if (members instanceof Map) {
            for (Object member : ((Map<?, ?>) members).keySet()) {
                if (!owner.equals(member)) entries.add(segments("userLists/" + member + "/shareShop/" + key));
            }
        }
        for (List<String> entry : entries) {
            if (!(valueAt(root, entry) instanceof Map)) continue;
            root = putAt(root, join(entry, "goodsNumber"), 0, bought + "/" + all);
            root = putAt(root, join(entry, "listP"), 0, sum.toString());
            changed.add(entry);
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    synchronized Object read(List<String> path) {
        return valueAt(root, path);
    }

    void add(Registration registration) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (!registration.single) registrations.add(registration);
            registration.update(events);
        }
        post(events);
    }

    synchronized void remove(Object listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) return;
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable event : events) handler.post(event);
    }

    /** A query's current children, in its order and within its limit. */
    synchronized LinkedHashMap<String, Object> children(Query query) {
        Object node = valueAt(root, query.path);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(node instanceof Map)) return out;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (query.orderBy != null) {
            final List<String> by = query.orderBy;
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(valueAt(a.getValue(), by), valueAt(b.getValue(), by));
                    return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        for (Map.Entry<String, Object> e : entries) {
            if (query.limit >= 0 && out.size() == query.limit) break;
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** null &lt; false &lt; true &lt; numbers &lt; strings &lt; objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** One listener on one query, with what it was last told. */
    static final class Registration {
        final Query query;
        final Object listener;
        final boolean single;
        boolean active = true;
        private boolean told;
        private Object lastValue;
        private LinkedHashMap<String, Object> lastChildren = new LinkedHashMap<>();

        Registration(Query query, Object listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }

        /** Adds the events that bring the listener up to date with the tree. */
        void update(List<Runnable> events) {
            final Repo repo = query.repo;
            LinkedHashMap<String, Object> now = repo.children(query);
            if (listener instanceof ValueEventListener) {
                Object value = query.orderBy == null && query.limit < 0 ? repo.read(query.path)
                        : (now.isEmpty() ? null : now);
                if (told && equal(value, lastValue)) return;
                told = true;
                lastValue = value;
                final DataSnapshot snapshot = new DataSnapshot(query.getRef(), value);
                final ValueEventListener l = (ValueEventListener) listener;
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (!active) return;
                        if (single) active = false;
                        l.onDataChange(snapshot);
                    }
                });
                return;
            }
            final ChildEventListener l = (ChildEventListener) listener;
            final LinkedHashMap<String, Object> old = lastChildren;
            lastChildren = now;
            List<String> newKeys = new ArrayList<>(now.keySet());
            for (final String key : old.keySet()) {
                if (!now.containsKey(key)) {
                    final DataSnapshot s = new DataSnapshot(query.getRef().child(key), old.get(key));
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            if (active) l.onChildRemoved(s);
                        }
                    });
                }
            }
            List<String> common = new ArrayList<>();
            for (String key : newKeys) if (old.containsKey(key)) common.add(key);
            List<String> oldOrder = new ArrayList<>(old.keySet());
            List<String> stay = stayingInPlace(common, oldOrder);
            for (int i = 0; i < newKeys.size(); i++) {
                final String key = newKeys.get(i);
                final String prev = i == 0 ? null : newKeys.get(i - 1);
                final DataSnapshot s = new DataSnapshot(query.getRef().child(key), now.get(key));
                if (!old.containsKey(key)) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            if (active) l.onChildAdded(s, prev);
                        }
                    });
                }
            }
            for (int i = 0; i < newKeys.size(); i++) {
                final String key = newKeys.get(i);
                final String prev = i == 0 ? null : newKeys.get(i - 1);
                final DataSnapshot s = new DataSnapshot(query.getRef().child(key), now.get(key));
                if (old.containsKey(key) && !stay.contains(key)) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            if (active) l.onChildMoved(s, prev);
                        }
                    });
                }
            }
            for (int i = 0; i < newKeys.size(); i++) {
                final String key = newKeys.get(i);
                final String prev = i == 0 ? null : newKeys.get(i - 1);
                final DataSnapshot s = new DataSnapshot(query.getRef().child(key), now.get(key));
                if (old.containsKey(key) && !equal(old.get(key), now.get(key))) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            if (active) l.onChildChanged(s, prev);
                        }
                    });
                }
            }
        }

        /** The longest run of keys whose order did not change; the other common keys moved. */
        private static List<String> stayingInPlace(List<String> common, List<String> oldOrder) {
            int n = common.size();
            int[] index = new int[n];
            for (int i = 0; i < n; i++) index[i] = oldOrder.indexOf(common.get(i));
            int[] length = new int[n];
            int[] before = new int[n];
            int best = -1;
            for (int i = 0; i < n; i++) {
                length[i] = 1;
                before[i] = -1;
                for (int j = 0; j < i; j++) {
                    if (index[j] < index[i] && length[j] + 1 > length[i]) {
                        length[i] = length[j] + 1;
                        before[i] = j;
                    }
                }
                if (best < 0 || length[i] > length[best]) best = i;
            }
            List<String> out = new ArrayList<>();
            for (int i = best; i >= 0; i = before[i]) out.add(common.get(i));
            return out;
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    static List<String> join(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        out.addAll(segments(path));
        return out;
    }
}
