// Replacement for Firebase Realtime Database's DataSnapshot (not served here): works in this process. An immutable
// node of the in-memory tree (Repo) with the reference it was read at; getValue(Class) maps it into beans, boxed
// types, Strings and Maps (BeanMapper).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, Repo.getAt(node, childRef.path, ref.path.size()));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Repo.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        @SuppressWarnings("unchecked") T value = (T) BeanMapper.convert(Repo.toPlain(node), valueType);
        return value;
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(node instanceof TreeMap)) return Collections.emptyList();
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((TreeMap<?, ?>) node).entrySet()) {
            children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
