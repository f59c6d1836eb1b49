// Replacement for Firebase Realtime Database (not served here): works in this process. Each instance (the default
// one, and one per database URL) has its own in-memory tree (Repo); nothing goes to the network.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new LinkedHashMap<>();

    private final Repo repo = new Repo();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return getInstance("");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        FirebaseDatabase db = INSTANCES.get(key);
        if (db == null) {
            db = new FirebaseDatabase();
            INSTANCES.put(key, db);
        }
        return db;
    }

    /** Not in the real API: every instance made in this process, for the Cloud Functions stand-in (the server side). */
    public static synchronized List<FirebaseDatabase> getInstances() {
        return new ArrayList<>(INSTANCES.values());
    }

    /**
     * Not in the real API: the server's side, for tests. The server stops letting this client read under path (as its
     * rules do once the user is no longer a member there): the listeners there are cancelled with PERMISSION_DENIED (-3).
     */
    public void denyAccess(String path) {
        repo.cancel(Repo.parsePath(new ArrayList<String>(), path), new DatabaseError(-3, "Permission denied"));
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
