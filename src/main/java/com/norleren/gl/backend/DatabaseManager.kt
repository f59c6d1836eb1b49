package com.norleren.gl.backend

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * The app's database: the default instance, or one of ten more (0-9) picked by the family. A
 * family made on instance N has a key longer than 20 characters ending in the digit N, and its
 * invite codes start with N.
 *
 * Kotlin: DatabaseManager.reference / rootRef() / selectDatabase(n) / getInstance();
 * Java: DatabaseManager.instance.getReference() / selectDatabase(n) /
 * isDefaultInstance() / getCodePrefix().
 */
object DatabaseManager {
    @JvmField
    val instance: DatabaseManager = this

    /** -1 while the default instance is in use. */
    @Volatile
    private var selected = -1

    private fun urlOf(index: Int) = "https://YOUR_PROJECT-$index.firebaseio.example"

    /** -1 goes back to the default instance (a family key of 20 characters, a 6-digit invite code). */
    fun selectDatabase(index: Int) {
        require(index in -1..9) { "No database instance $index" }
        selected = index
    }

    fun getInstance(): FirebaseDatabase {
        val index = selected
        return if (index < 0) FirebaseDatabase.getInstance() else FirebaseDatabase.getInstance(urlOf(index))
    }

    /** Root reference of the selected database. */
    val reference: DatabaseReference
        get() = getInstance().reference

    fun rootRef(): DatabaseReference = reference

    val isDefaultInstance: Boolean
        get() = selected < 0

    /** The digit put in front of invite codes made on a numbered instance. */
    val codePrefix: Int
        get() = selected
}
