// Replacement for Firebase Realtime Database's DatabaseReference (not served here): works in this process. Writes go
// to the in-memory tree of its database (Repo) at once; their Tasks and CompletionListeners complete on the main
// thread after the listeners' events. push() makes Firebase-style keys: 8 characters of time, then 12 random ones
// (the random part counts up within one millisecond), so keys sort in the order they were made.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, Collections.unmodifiableList(path), false, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(repo, Repo.parsePath(path, pathString));
    }

    public DatabaseReference push() {
        return child(nextPushId(System.currentTimeMillis()));
    }

    public Task<Void> setValue(Object value) {
        write(value, null);
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        write(value, listener);
    }

    /**
     * Writes each value at its path under this location (a path may hold several segments; null deletes) as one
     * change: listeners hear of it once, after all of them are written.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        long now = System.currentTimeMillis();
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(Repo.parsePath(path, e.getKey()), Repo.toNode(BeanMapper.serialize(e.getValue()), now));
        }
        repo.write(writes, null, this);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private void write(Object value, CompletionListener listener) {
        Object node = Repo.toNode(BeanMapper.serialize(value), System.currentTimeMillis());
        repo.write(path, node, listener, this);
    }

    private static synchronized String nextPushId(long now) {
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }
}
