/*
 * Keeps in-memory maps from member id to push token, split into kids, parents and web entries, and
 * renders them as quoted, comma-separated lists for sending. setFamily registers every member of a
 * family; a member without a token triggers a one-shot database read of its pushId, whose listener
 * stores the token and detaches itself. When a token fails, retryPushRegistration drops it and
 * listens continuously on that member's pushId until a different value arrives, then stores it,
 * resends and closes the listener.
 */
package com.norleren.gl.backend

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.model.Family
import com.norleren.gl.model.Member
import com.norleren.gl.session.getKglInstance
import java.io.Closeable

object PushRegistry {

    private var family: Family? = null
    /**
     * Keyed by member id, valued by push token; registerMember puts members whose role is true
     * here and the rest in parentsIds.
     */
    private val kidsIds = HashMap<String, String>()
    private val parentsIds = HashMap<String, String>()
    val webIds = HashMap<String, String>()

    // Falls back to the application's family when none has been set yet
    private fun loadFamily(): Family? {
        family?.let { return it }
        return try {
            getKglInstance()?.family
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
    }
    private val database: DatabaseReference get() = DatabaseManager.instance.reference

    private fun requestPushId(member: Member) {
        val ref: Query = database.child("/users/${member.id}/pushId")
        // Syncing is kept on only while the single read is pending; both listener callbacks switch
        // it off again.
        ref.keepSynced(true)
        ref.addListenerForSingleValueEvent(PushIdListener(ref, member))
    }

    // role < 1 includes kids, role > -1 includes parents
    fun buildIdList(role: Int, includeWeb: Boolean): String {
        // Example: role 0 with kids {a: k1}, parents {b: p1} and includeWeb false gives "k1","p1"
        // with each token quoted; empty maps give an empty string.
        var result = ""
        if (role < 1)
            kidsIds.values.forEach { result += "\"$it\"," }
        if (role > -1)
            parentsIds.values.forEach { result += "\"$it\"," }
        if (includeWeb)
            webIds.values.forEach { result += "\"$it\"," }
        return result.removeSuffix(",")
    }

    fun getQuotedId(id: String): String {
        // Parents are checked before kids; an unknown id yields an empty string rather than an
        // empty quoted token.
        val token = parentsIds[id] ?: kidsIds[id]
        return if (token != null) "\"$token\"" else ""
    }

    fun setFamily(family: Family) {
        this.family = family
        family.members.values.forEach { registerMember(it) }
    }

    fun registerMember(member: Member) {
        if (member.id == null) return
        // A member without a token stays out of every list until the asynchronous read returns a
        // value.
        if (member.pushId == null) requestPushId(member)
        else (if (member.role) kidsIds else parentsIds)[member.id!!] = member.pushId!!
    }

    fun unregisterMember(member: Member) {
        if (member.id != null) (if (member.role) kidsIds else parentsIds).remove(member.id!!)
    }

    fun removeId(id: String) {
        kidsIds.remove(id)
        parentsIds.remove(id)
    }

    fun retryPushRegistration(failedId: String, push: Pushable) {
        // Reverse lookup from token to member id; kids are searched first.
        val key = kidsIds.entries.find { it.value == failedId }?.key
            ?: parentsIds.entries.find { it.value == failedId }?.key
        if (key == null) return
        removeId(key)
        // The lambda reads this variable lazily, so the handle assigned after the listener is
        // attached can still be closed from inside its callback.
        var registration: Closeable? = null
        val ref: Query = database.child("/users/$key/pushId")
        val listener = ref.addValueEventListener(PushRetryListener(key, failedId, push) { registration })
        registration = ListenerHandle(listener, ref)
    }

    class PushIdListener(private val ref: Query, private val member: Member) : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot?) {
            val id = snapshot?.value as? String
            if (id != null) {
                member.pushId = id
                registerMember(member)
            }
            ref.removeEventListener(this)
            ref.keepSynced(false)
        }

        override fun onCancelled(error: DatabaseError?) {
            ref.removeEventListener(this)
            ref.keepSynced(false)
        }
    }

    class PushRetryListener(
        private val key: String,
        private val failedId: String,
        private val push: Pushable,
        private val getRegistration: () -> Closeable?,
    ) : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot?) {
            val newId = snapshot?.value as? String
            if (newId != null) {
                val member = loadFamily()?.get(key)
                if (member != null) {
                    // Receiving the same failed token again marks the member unregistered and
                    // leaves the listener attached to wait for a new value.
                    if (newId != failedId) {
                        member.pushId = newId
                        member.unregistered = false
                        (if (member.role) kidsIds else parentsIds)[key] = newId
                        push.send(key)
                        getRegistration.invoke()?.close()
                    } else {
                        member.unregistered = true
                    }
                }
            }
        }

        override fun onCancelled(error: DatabaseError?) {}
    }
}
