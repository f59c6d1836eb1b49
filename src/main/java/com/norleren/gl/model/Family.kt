package com.norleren.gl.model

import android.content.Context
import android.preference.PreferenceManager
import com.norleren.gl.KGL
import com.norleren.gl.backend.PushRegistry
import com.norleren.gl.backend.UserData
import com.norleren.gl.session.getKglFromContext
import com.norleren.gl.session.getKglInstance
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * The current user together with the family members stored in the "family" preferences.
 */
class Family(val key: String, ctx: Context) {

    val ids = Collections.synchronizedList(ArrayList<String>())
    val members = HashMap<String, Member>()
    val size get() = ids.size
    val user = ctx.getKglFromContext().user

    init {
        val prefs = ctx.getSharedPreferences("family", Context.MODE_PRIVATE)
        val map = prefs.all
        for (entry in map) {
            val id = entry.key as String
            // Entries are stored as "name///phone///pushId", e.g. "Ann///na///null" loads a member
            // with only a name. "na" marks a missing phone number and "null" a missing push id.
            val fields = (entry.value as String).split("///")

            val m = Member()
            m.id = id
            m.setName(fields[0])
            if (fields.size > 1 && fields[1] != "na")
                m.phoneNumber = fields[1]
            if (fields.size > 2 && fields[2] != "null")
                m.pushId = fields[2]
            // Positions follow the iteration order of the stored map. Each add also saves and
            // notifies backends.
            plusAssign(m)
        }

    }

    fun clear() {
        ids.clear()
        members.clear()
    }

    fun contains(id: String): Boolean {
        return members.containsKey(id)
    }

    /**
     * 获取特定的家庭成员。注意这里的index从1开始，0是当前账户。
     * 这里可以直接下标访问家庭成员，例如
     *
     *     val family: Family // something
     *     family[1] // a member
     *     for (i in 1..family.size) {...}
     *
     */
    operator fun get(i: Int): Member? {
        // Index 0 is the current user and members are 1-based, so family[1] is ids[0]. An index
        // above size throws.
        return if (i == 0) user else members[ids[i - 1]]
    }

    operator fun get(id: String): Member? {
        return members[id]
    }

    operator fun minusAssign(m: Member) {
        members.remove(m.id)

        // Members after the removed one move up a place. With ids [a, b, c], removing b changes
        // c.position from 3 to 2. This must run before ids.remove.
        var removedIndex = Int.MAX_VALUE
        for (i in 0..ids.size - 1) {
            val memberId = ids[i]
            if (i > removedIndex) {
                members[memberId]?.let { it.position = it.position - 1 }
            }

            // 'removedIndex' stores the index of 'm'
            if (m.id == memberId) {
                removedIndex = i
            }
        }
        ids.remove(m.id)

        save()
        for (watcher in KGL.memberWatchers) {
            watcher.get()?.onMemberIdRemoved(m.id!!)
        }
        PushRegistry.unregisterMember(m)
    }

    operator fun plusAssign(m: Member) {
        ids.add(m.id!!)
        // After the add, position equals the member's 1-based place, which matches get(i).
        m.position = ids.size
        members[m.id!!] = m

        save()
        for (watcher in KGL.memberWatchers) {
            watcher.get()?.let {
                it.onMemberAdded(m)
                if (it.isSyncing) {
                    it.watchUserId(m.id!!)
                }
            }
        }
        PushRegistry.setFamily(this)
    }

    fun save(context: Context? = null) {
        // With no context and no app instance, nothing is saved.
        val ctx = context ?: getKglInstance() ?: return
        val preferenceEditor = ctx.getSharedPreferences("family", Context.MODE_PRIVATE).edit()
        // Clearing first keeps removed members from staying in storage.
        preferenceEditor.clear()
        for (m in members.values) {
            val id = m.id
            var value = m.getName() + "///"
            value += m.phoneNumber ?: "na"
            // A null pushId is written as "null", which init reads back as no push id.
            value += "///" + m.pushId
            preferenceEditor.putString(id, value)
        }
        preferenceEditor.apply()
        // Update UserData
        UserData.updateFromUser(ctx.getKglFromContext().user)
    }

    companion object {
        /**
         * Returns the family for the stored family key, falling back to the current user's key,
         * or null if neither is known.
         */
        fun getFamily(ctx: Context): Family? {
            val pref = PreferenceManager.getDefaultSharedPreferences(ctx)
            var fam = pref.getString("famkey", null)
            if (fam == null) fam = ctx.getKglFromContext().user.famKey
            return if (fam != null) Family(fam, ctx) else null
        }

        fun getNewFamily(key: String, ctx: Context): Family {
            val preference = PreferenceManager.getDefaultSharedPreferences(ctx)
            preference.edit().run {
                putString("famkey", key)
                apply()
                commit()
            }
            return Family(key, ctx)
        }
    }
}
