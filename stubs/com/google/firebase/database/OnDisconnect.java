// Stand-in for Firebase Realtime Database's OnDisconnect (not served here): a write to run when this client
// disconnects from the server, which never happens within this process, so none is kept.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    public Task<Void> removeValue() {
        return Tasks.forResult(null);
    }
}
