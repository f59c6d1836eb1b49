// Replacement for Firebase Realtime Database's Query (not served here): works in this process, on the Repo of its
// database. Holds the orderings and limits the app builds (orderByKey, startAt(key), endAt(key), limitToLast);
// children are always in key order. Listeners are fired on the main thread: value listeners on every change of the query's view,
// single-value listeners once, child listeners with the added/changed/removed children.
package com.google.firebase.database;

import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final Repo repo;
    final List<String> path;
    private final boolean orderByKey;
    private final String startAt;
    private final String endAt;
    private final int limitToLast;

    Query(Repo repo, List<String> path, boolean orderByKey, String startAt, String endAt, int limitToLast) {
        this.repo = repo;
        this.path = path;
        this.orderByKey = orderByKey;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limitToLast = limitToLast;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.add(new Repo.Registration(this, listener, Repo.VALUE));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.add(new Repo.Registration(this, listener, Repo.SINGLE));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.add(new Repo.Registration(this, listener, Repo.CHILD));
        return listener;
    }

    /** Removes the listener from this query; from a plain reference, from every query at this location. */
    public void removeEventListener(ValueEventListener listener) {
        repo.remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.remove(this, listener);
    }

    /** Every value is in memory already: there is nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    public Query orderByKey() {
        return new Query(repo, path, true, startAt, endAt, limitToLast);
    }

    /** Children whose keys are at least this one. */
    public Query startAt(String value) {
        return new Query(repo, path, orderByKey, value, endAt, limitToLast);
    }

    /** Children whose keys are at most this one. */
    public Query endAt(String value) {
        return new Query(repo, path, orderByKey, startAt, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(repo, path, orderByKey, startAt, endAt, limit);
    }

    boolean isDefault() {
        return !orderByKey && startAt == null && endAt == null && limitToLast == 0;
    }

    boolean sameSpec(Query other) {
        return orderByKey == other.orderByKey && Objects.equals(startAt, other.startAt) && Objects.equals(endAt, other.endAt)
                && limitToLast == other.limitToLast;
    }

    /** The part of the node at this location that the query selects. */
    Object view(Object node) {
        if (!(node instanceof TreeMap) || (startAt == null && endAt == null && limitToLast == 0)) return node;
        @SuppressWarnings("unchecked") TreeMap<String, Object> children = (TreeMap<String, Object>) node;
        TreeMap<String, Object> selected = new TreeMap<>(Repo.KEY_ORDER);
        if (startAt != null && endAt != null && Repo.KEY_ORDER.compare(startAt, endAt) > 0) return null;
        NavigableMap<String, Object> range = children;
        if (startAt != null) range = range.tailMap(startAt, true);
        if (endAt != null) range = range.headMap(endAt, true);
        selected.putAll(range);
        while (limitToLast > 0 && selected.size() > limitToLast) selected.pollFirstEntry();
        return selected.isEmpty() ? null : selected;
    }
}
