/*
 * Lists the family's members and lets the user invite more. onCreate builds the layout with Anko,
 * configures the action bar, calls startListening and then has Backend fetch the members. The
 * Backend callbacks keep the MemberAdapter in step with kgl.family: additions and removals rebuild
 * the whole list, while changes only redraw it. The listener writes remote snapshots into the
 * matching Member. onDestroy calls stopListening.
 */
package com.norleren.gl

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.FrontEnd.InviteCodeDialog
import com.norleren.gl.FrontEnd.UpgradePremiumDialog
import com.norleren.gl.backend.Backend
import com.norleren.gl.drawable.CirclesDrawable
import com.norleren.gl.model.Member
import com.norleren.gl.session.getBackIcon
import com.norleren.gl.session.getKglFromActivity
import com.norleren.gl.session.getRemoteConfig
import com.norleren.gl.session.getRemoteValue
import com.norleren.gl.session.logFirebaseError
import gl.kid.alert.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.listView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.verticalLayout

class MembersActivity : AppCompatActivity(), Backend  {
    /**
     * Backed by the listening field. While it is false, onDataChange calls
     * snapshot.ref.removeEventListener(listener) after applying each update.
     */
    override var isSyncing: Boolean
        get() = listening
        set(value) {listening = value}

    /**
     * Read from the activity on every access. The setter discards the assigned value, so
     * assignments made through Backend have no effect.
     */
    override var kgl: KGL
        get() = this.getKglFromActivity()
        set(value) {}

    /**
     * The !! throws if the remote value is null. The Long is narrowed to Int.
     */
    private fun maxFreeUsers(): Int = getRemoteConfig().getRemoteValue("max_free_users")!!.asLong().toInt()

    private lateinit var adapter: MemberAdapter
    /**
     * Starts true, so the listener stays attached until isSyncing is set to false.
     */
    private var listening = true
    // Applies remote changes to the matching family member
    override val listener = (object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // Captured here because inside the run blocks below, this refers to the family and
            // then the member, not the listener.
            val self: ValueEventListener = this
            // If no family entry matches snapshot.key, or the snapshot holds no Member, nothing is
            // updated and the listener stays registered.
            kgl?.family?.run {
                get(snapshot.key)?.run {
                    snapshot.getValue(Member::class.java)?.let { record ->
                        update(record)
                        if (!isSyncing) {
                            snapshot.ref.removeEventListener(self)
                        }
                    }
                }
            }
        }

        override fun onCancelled(error: DatabaseError) {
            logFirebaseError(error)
        }
    })

    private fun showAddMemberDialog() {
        // The limit applies only without premium (KGL.isPremium). For example, with
        // max_free_users 3 and 3 members, the upgrade dialog is shown instead of the invite
        // dialog.
        if(kgl.family.size >= maxFreeUsers()
                && !KGL.isPremium) {
            // Without premium, reaching the limit always shows this dialog, whatever the current
            // count beyond it.
            UpgradePremiumDialog(R.string.explanation_premium_members).show(fragmentManager, "")
        }
        else {
            InviteCodeDialog().show(fragmentManager,"")
        }
    }

    /**
     * The list order follows the iteration order of kgl.family.members, not the order of the
     * callbacks.
     */
    override fun onMemberIdRemoved(id: String) {
        adapter.clear()
        adapter.addAll(kgl.family.members.values.toList())
        adapter.notifyDataSetChanged()
        Log.wtf("Deleted member", id)
    }

    override fun onMemberAdded(member: Member) {
        // Same full rebuild as in onMemberIdRemoved.
        adapter.clear()
        adapter.addAll(kgl.family.members.values.toList())
        adapter.notifyDataSetChanged()
        Log.wtf("New member", member.id)
    }

    fun startListening() {
        this.initialize()
    }

    override fun watchUserId(id: String) {
        super<Backend>.watchUserId(id)
    }

    fun stopListening() {
        this.dispose()
    }

    /**
     * Redraws existing rows without rebuilding the list. It relies on the adapter holding the same
     * Member objects that update changes.
     */
    override fun onMemberChanged(member: Member) {
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        relativeLayout {
            verticalLayout {
                // The second argument is the theme, 0 for none. The toolbar becomes the support
                // action bar at once, so the supportActionBar!! calls below find it.
                val toolbar = ankoView({ Toolbar(it) }, 0) {}
                setSupportActionBar(toolbar)
                backgroundDrawable = CirclesDrawable()
                listView {
                    divider = null
                    dividerHeight = dip(16)
                    setHeaderDividersEnabled(true)
                    setFooterDividersEnabled(true)
                    // An 8dp view as header and another as footer give space at the top and
                    // bottom of the list.
                    val spacer = View(this@MembersActivity)
                    spacer.minimumHeight = spacer.dip(8)
                    addHeaderView(spacer)
                    val footer = View(this@MembersActivity)
                    footer.minimumHeight = footer.dip(8)
                    addFooterView(footer)
                    // The activity field is qualified because, inside listView, a bare adapter
                    // means the ListView's own property. The Backend callbacks read this lateinit
                    // field, so they must not run before this point.
                    this@MembersActivity.adapter = MemberAdapter(this@MembersActivity)
                    adapter = this@MembersActivity.adapter
                }.lparams(matchParent, matchParent) {
                    margin = dip(16)
                }
            }.lparams(matchParent, matchParent)
        }
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        // setDisplayOptions(int) replaces the whole flag set. The visible title therefore comes
        // from the custom view's action_bar_title, and home-as-up is enabled again afterwards.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        val layoutParams = ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        val customView = layoutInflater.inflate(R.layout.action_bar_layout, null)
        supportActionBar!!.setCustomView(customView, layoutParams)
        val title = customView.findViewById(R.id.action_bar_title) as TextView
        title.text = resources.getString(R.string.family)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(getBackIcon())
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)))
        // Listening starts before the fetch. Both use the KGL taken from this activity.
        startListening()
        Backend.fetchMembers(getKglFromActivity())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_member_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with startListening in onCreate.
        stopListening()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Every other item, including the home/up arrow, goes back. The method always reports the
        // item as handled.
        if (id == R.id.add_member) {
            showAddMemberDialog()
        }
        else {
            onBackPressed()
        }
        return true
    }
}
