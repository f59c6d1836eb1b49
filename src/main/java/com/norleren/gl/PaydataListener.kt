/*
 * Waits for a paydata snapshot to exist, then closes its own registration and persists the
 * snapshot's expire value. It holds no activity reference, so it can keep waiting after the screen
 * that created it has finished.
 */
package com.norleren.gl

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.io.Closeable

class PaydataListener: ValueEventListener {
    var registration: Closeable? = null

    override fun onDataChange(snapshot: DataSnapshot?) {
        if (snapshot != null && snapshot.exists()) {
            registration?.close()
            KGL.setExpireTimeAndPersist(snapshot.child("expire").value as Long)
        }
    }
    override fun onCancelled(error: DatabaseError?) = Unit
}
