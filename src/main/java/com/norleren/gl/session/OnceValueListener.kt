/*
 * Delivers one snapshot, or null if the read is cancelled, to the callback, then removes itself
 * from the query and turns off its sync, so each instance reports once.
 */
package com.norleren.gl.session

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * OnceValueListener. Reads value from listener and detaches automatically
 */
class OnceValueListener(
        private val ref: Query,
        private val onValue: (DataSnapshot?) -> Unit
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        onValue(snapshot)
        ref.removeEventListener(this)
        ref.keepSynced(false)
    }

    override fun onCancelled(error: DatabaseError) {
        onValue(null)
        ref.removeEventListener(this)
        ref.keepSynced(false)
    }
}
