package com.norleren.gl.backend

import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import java.io.Closeable

/**
 * A value listener attached to a query; close() detaches it. Closing more than once is harmless.
 */
class ListenerHandle(private val listener: ValueEventListener, private val query: Query) : Closeable {
    @Volatile
    private var closed = false

    override fun close() {
        if (closed) return
        closed = true
        query.removeEventListener(listener)
    }
}
