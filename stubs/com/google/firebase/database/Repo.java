// Replacement for Firebase Realtime Database (not served here): works in this process. One Repo is the tree of one
// database instance. A node is null (absent), a String, Long, Double or Boolean, or a non-empty TreeMap of children
// in Firebase's key order; nodes are never changed once built (a write copies the maps along its path), so a
// snapshot keeps the data it was made with. After each write every listener whose view changed gets its events,
// posted to the main thread's Looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class Repo {
    /** Keys that are 32-bit integers come first, in numeric order; then the others, as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static final Pattern INVALID_KEY = Pattern.compile("[.#$\\[\\]/\\u0000-\\u001f\\u007f]");

    static final int VALUE = 0;
    static final int SINGLE = 1;
    static final int CHILD = 2;

    static final class Registration {
        final Query query;
        final Object listener;
        final int kind;
        Object last;
        boolean delivered;
        volatile boolean active = true;

        Registration(Query query, Object listener, int kind) {
            this.query = query;
            this.listener = listener;
            this.kind = kind;
        }
    }

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    synchronized void write(List<String> path, Object node, final DatabaseReference.CompletionListener done,
                            final DatabaseReference ref) {
        write(Collections.singletonMap(path, node), done, ref);
    }

    /** Several writes made as one: every listener whose view changed hears of them once. */
    synchronized void write(Map<List<String>, Object> writes, final DatabaseReference.CompletionListener done,
                            final DatabaseReference ref) {
        for (Map.Entry<List<String>, Object> w : writes.entrySet()) root = setAt(root, w.getKey(), 0, w.getValue());
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.kind == SINGLE) continue;
            for (List<String> path : writes.keySet()) {
                if (related(r.query.path, path)) {
                    update(r, r.query.view(getAt(root, r.query.path, 0)));
                    break;
                }
            }
        }
        if (done != null) post(() -> done.onComplete(null, ref));
    }

    synchronized void add(Registration r) {
        registrations.add(r);
        update(r, r.query.view(getAt(root, r.query.path, 0)));
    }

    synchronized void remove(Query q, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.query.path.equals(q.path) && (q.isDefault() || q.sameSpec(r.query))) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    /** The server cancels every listener at or under path with the error (its rules no longer let this client read there). */
    synchronized void cancel(List<String> path, final DatabaseError error) {
        for (final Registration r : new ArrayList<>(registrations)) {
            if (r.query.path.size() < path.size() || !r.query.path.subList(0, path.size()).equals(path)) continue;
            r.active = false;
            registrations.remove(r);
            post(() -> {
                if (r.listener instanceof ValueEventListener) ((ValueEventListener) r.listener).onCancelled(error);
                else ((ChildEventListener) r.listener).onCancelled(error);
            });
        }
    }

    /** Gives r the events that take its listener from the view it last saw to newView. */
    private void update(final Registration r, Object newView) {
        final DatabaseReference ref = r.query.getRef();
        if (r.kind == SINGLE) {
            final DataSnapshot snapshot = new DataSnapshot(ref, newView);
            post(() -> {
                synchronized (Repo.this) {
                    if (!r.active) return;
                    r.active = false;
                    registrations.remove(r);
                }
                ((ValueEventListener) r.listener).onDataChange(snapshot);
            });
            return;
        }
        if (r.kind == VALUE) {
            if (!r.delivered || !Objects.equals(r.last, newView)) {
                final DataSnapshot snapshot = new DataSnapshot(ref, newView);
                post(() -> {
                    if (r.active) ((ValueEventListener) r.listener).onDataChange(snapshot);
                });
            }
        } else {
            final ChildEventListener l = (ChildEventListener) r.listener;
            Map<String, Object> before = children(r.last);
            Map<String, Object> after = children(newView);
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!after.containsKey(e.getKey())) {
                    final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    post(() -> {
                        if (r.active) l.onChildRemoved(s);
                    });
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : after.entrySet()) {
                final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                final String prev = previous;
                if (!before.containsKey(e.getKey())) {
                    post(() -> {
                        if (r.active) l.onChildAdded(s, prev);
                    });
                } else if (!before.get(e.getKey()).equals(e.getValue())) {
                    post(() -> {
                        if (r.active) l.onChildChanged(s, prev);
                    });
                }
                previous = e.getKey();
            }
        }
        r.last = newView;
        r.delivered = true;
    }

    private static Map<String, Object> children(Object node) {
        if (node instanceof TreeMap) {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) node;
            return map;
        }
        return new TreeMap<>(KEY_ORDER);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    static Object getAt(Object node, List<String> path, int from) {
        for (int i = from; i < path.size() && node != null; i++) {
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(path.get(i)) : null;
        }
        return node;
    }

    static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> map = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = setAt(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Turns BeanMapper.serialize's output into a node; ServerValue.TIMESTAMP becomes the time of the write. */
    static Object toNode(Object plain, long now) {
        if (plain instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) plain;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                validateKey(key);
                Object child = toNode(e.getValue(), now);
                if (child != null) node.put(key, child);
            }
            return node.isEmpty() ? null : node;
        }
        if (plain instanceof List) {
            List<?> list = (List<?>) plain;
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < list.size(); i++) {
                Object child = toNode(list.get(i), now);
                if (child != null) node.put(String.valueOf(i), child);
            }
            return node.isEmpty() ? null : node;
        }
        return plain;
    }

    /** The value DataSnapshot.getValue() gives: HashMaps, and ArrayLists where the keys are mostly 0..n. */
    static Object toPlain(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<?, ?> map = (TreeMap<?, ?>) node;
        int max = -1;
        boolean array = true;
        for (Object k : map.keySet()) {
            Integer index = intKey((String) k);
            if (index == null || index < 0) {
                array = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (array && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) result.put((String) e.getKey(), toPlain(e.getValue()));
        return result;
    }

    static List<String> parsePath(List<String> base, String path) {
        if (path == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        List<String> result = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            validateKey(segment);
            result.add(segment);
        }
        return result;
    }

    private static void validateKey(String key) {
        if (key.isEmpty() || INVALID_KEY.matcher(key).find()) {
            throw new DatabaseException("Invalid Firebase Database path: " + key
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
    }

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }
}
