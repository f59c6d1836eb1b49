/*
 * Keeps one launcher dynamic shortcut per family member in step with member events, on API 25 and
 * up. It registers as a member watcher when constructed. An added member gets a shortcut that
 * opens MainActivity with the SHOW_MEMBER action and the member id. A removed id drops its
 * shortcut, and a changed member is removed and re-added. Icons load through a callback, so a
 * shortcut is published only when MemberPhoto delivers its icon. The class also supplies a
 * Firebase listener that merges a remote Member into the local family entry, and syncShortcuts
 * adds any missing shortcuts.
 */
package com.norleren.gl.FrontEnd

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.backend.Backend
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.model.Member
import com.norleren.gl.session.logFirebaseError

import kotlin.math.min

@TargetApi(Build.VERSION_CODES.N_MR1)
class ShortcutPublisher (override var kgl:KGL?) : Backend {

    /**
     * Lazy, so the service is fetched on first use from kgl, which must be non-null then.
     */
    val scMan by lazy {
        kgl!!.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
    }

    init {
        // From construction on, member events reach this object through KGL's watcher list.
        KGL.addMemberWatcher(this)
    }

    private fun addShortcut(member:Member) {
        // The shortcut id equals the member id, which is how onMemberIdRemoved and syncShortcuts
        // match shortcuts to members.
        val shortcut = ShortcutInfo.Builder(kgl, member.id).setIntent(Intent(kgl!!,MainActivity::class.java)
                .setAction("com.norleren.gl.SHOW_MEMBER")
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("id",member.id))
        // The smaller limit fits both; for example, a 192 by 160 limit gives 160.
        val iconSize = min(scMan.iconMaxHeight,scMan.iconMaxWidth)
        MemberPhoto(member.id!!,kgl!!).loadIcon(iconSize) {
            icon:Icon ->
            val shortLabel = if (member.firstName.isBlank()) member.name else member.firstName
            shortcut.setIcon(icon).setShortLabel(shortLabel).setLongLabel(member.name)
            try {
                // If adding fails with IllegalArgumentException, the member gets no shortcut and
                // nothing is reported.
                scMan.addDynamicShortcuts(listOf(shortcut.build()))
            } catch (e:IllegalArgumentException) {
                // shortcut could not be added - ignored
            }
        }
    }

    private fun updateShortcut (member:Member) {
        // Removal and re-adding rebuild the label, icon and intent from the current member.
        onMemberIdRemoved(member.id!!)
        onMemberAdded(member)
    }

    override fun onMemberChanged(m: Member) {
        updateShortcut(m)
    }

    // removes the shortcut of this user
    override fun onMemberIdRemoved(id: String) {
        scMan.removeDynamicShortcuts(listOf(id))
    }

    /**
     * Always false, and the setter discards its value, so dataListener detaches after its first
     * applied update.
     */
    override var isSyncing: Boolean
        get() = false
        set(value) {}

    override fun onMemberAdded(m: Member) {
        addShortcut(m)
    }

    private val dataListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            kgl?.family?.let {
                // The snapshot key is looked up as a member id. Unknown members and snapshots with
                // no value are ignored.
                val member = it[snapshot.key]
                member?.let {
                    val remote = snapshot.getValue(Member::class.java)
                    if (remote != null) {
                        member.update(remote)
                        if (!isSyncing)
                            snapshot.ref.removeEventListener(this)
                    }
                }
            }
        }

        override fun onCancelled(error: DatabaseError) {
            logFirebaseError(error)
        }

    }

    override val listener: ValueEventListener
        get() = dataListener

    fun syncShortcuts() {
        val missingIds = ArrayList<String>()
        // Every id in family.ids must map to a member, since the loop below uses !! on each
        // lookup.
        for (id in kgl!!.family.ids) {
            val alreadyExists = scMan.dynamicShortcuts.any {
                it.id == id
            }
            if (!alreadyExists) {
                missingIds.add(id)
            }
        }
        missingIds.forEach {
            addShortcut(kgl!!.family[it]!!)
        }
    }

}
