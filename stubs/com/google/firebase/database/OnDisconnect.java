// Stand-in for Firebase Realtime Database's OnDisconnect (not served here): the write is kept by the database
// instance (Repo) to run when this client disconnects from the server, which never happens within this process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public Task<Void> removeValue() {
        ref.repo.onDisconnect(ref.path, null);
        return Tasks.forResult(null);
    }
}
