package com.norleren.gl.backend

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import com.norleren.gl.model.Member

/**
 * Follows the family's members: registered in KGL.memberWatchers, it hears of members joining
 * (onMemberAdded) and leaving (onMemberIdRemoved), and while syncing it watches each
 * member's /users/<id> node with its listener. The shared behaviour is the one in Backend.java
 * (BackendDefaults); Kotlin implementers get it as default methods.
 */
interface Backend {
    val kgl: KGL?
    var isSyncing: Boolean
    val listener: ValueEventListener

    fun onMemberIdRemoved(id: String)

    fun watchUserId(id: String) = BackendDefaults.__DefaultImpls.watchUser(this, id)

    fun onMemberAdded(m: Member) = BackendDefaults.__DefaultImpls.onMemberAdded(this, m)

    fun onMemberRemoved(m: Member) = BackendDefaults.__DefaultImpls.onMemberRemoved(this, m)

    fun onMemberChanged(m: Member) {}

    fun initialize() = BackendDefaults.__DefaultImpls.initialize(this)

    fun dispose() = BackendDefaults.__DefaultImpls.dispose(this)

    companion object {
        /** Keeps KGL.family in step with families/<familyKey>/members2. */
        fun fetchMembers(kgl: KGL, onError: ((DatabaseError) -> Unit)? = null) =
                BackendDefaults.FamilyDatabase.INSTANCE.fetchMembers(kgl, onError)
    }
}
