/*
 * Feeds a navigation drawer's expandable list with six fixed group rows, of which only the places
 * group (position 1) has children, one per geozone key. The adapter copies the geozone keys once
 * at construction and registers itself as a ZoneWatcher through KGL. Zone additions and removals
 * then edit that key list and refresh the list on the UI thread. Child rows look up each zone by
 * key in kgl.geozones when bound, and a tap pans the MainActivity map to it and closes the drawer.
 */
package com.norleren.gl.FrontEnd

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import com.droid.extensions.uithread.isUiThread
import com.droid.extensions.uithread.UiThread
import com.droid.extensions.views.onClick
import com.norleren.gl.AboutActivity
import com.norleren.gl.EditActivity
import com.norleren.gl.FaqActivity
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.MembersActivity
import com.norleren.gl.QRActivity
import com.norleren.gl.backend.ZoneWatcher
import com.norleren.gl.model.Geozone
import com.norleren.gl.session.getKglFromContext

import gl.kid.alert.R

import org.jetbrains.anko.dip

internal class DrawerMenuAdapter(context: Context) : BaseExpandableListAdapter(), ZoneWatcher {

    private val kgl = context.getKglFromContext()
    /**
     * Child positions index this list, so it must change only through onZoneRemoved and
     * onZoneAdded, followed by a notify.
     */
    private val keys = ArrayList(kgl.geozones.keys)

    private val childPadding = context.dip(5)

    private val childIndent = context.dip(59)

    init {
        KGL.addZoneWatcher(this)
    }

    /**
     * Fixed at 6 to match the when branches 0 to 5 in getGroupView, so adding a group means
     * changing both.
     */
    override fun getGroupCount() = 6

    /**
     * With three zone keys, group 1 reports 3 children and every other group reports 0.
     */
    override fun getChildrenCount(groupPosition: Int) = if (groupPosition == 1) keys.size else 0

    override fun getGroup(groupPosition: Int) = if (groupPosition == 1) kgl.geozones else null

    /**
     * Child views read their data straight from keys and geozones, so no child object is handed
     * out.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any? = null


    /**
     * Ids are positions, so with stable ids declared an id follows the row's position rather than
     * its zone: removing the first key gives every later zone the id one lower.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun hasStableIds(): Boolean = true

    @SuppressLint("SetTextI18n")
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
        val ctx = parent.context
        // Rows built by this method are always TextViews, which is what lets a recycled
        // convertView be cast back.
        val textView = convertView as TextView? ?: TextView(ctx)
        // If the key no longer has a zone in geozones (its removal is still posted), an empty row
        // stands in until the key list catches up.
        return kgl.geozones[keys[childPosition]]?.let { zone ->
            textView.text = "• ${zone.name}"
            textView.tag = keys[childPosition]

            // The 59dp left indent lines child text up under the group labels, which sit after a
            // 30dp pad, the icon and a 20dp drawable gap.
            textView.setPadding(childIndent, childPadding, childPadding, childPadding)
            // mapController may be null, in which case only the drawer closes.
            textView.setOnClickListener {
                (it.context as MainActivity).mapController?.panTo(zone.center)

                (it.context as MainActivity).drawer.closeDrawer(Gravity.START)
            }
            textView.setTextColor(Color.WHITE)
            textView.textSize = 16F
            textView
        } ?: TextView(ctx)
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    @SuppressLint("SetTextI18n")
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup) = TextView(parent.context).apply {
        setTextColor(Color.WHITE)

        when (groupPosition) {
            0 -> {
                setText(R.string.family)
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_1, 0, 0, 0)
                onClick {
                    (it.context as? MainActivity?)?.drawer?.closeDrawers()
                    org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(it.context, MembersActivity::class.java, arrayOf())
                }
            }
            // No click listener is set here, so a tap goes to the list itself, which expands or
            // collapses this group to show the zones.
            1 -> {
                setText(R.string.places)
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.place, 0, 0, 0)
            }
            2 -> {
                setText(R.string.settings)
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.cogwheel, 0, 0, 0)
                onClick { org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(it.context, EditActivity::class.java, arrayOf()) }
            }
            3 -> {
                setText(R.string.help)
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.round, 0, 0, 0)
                onClick {
                    (it.context as? MainActivity?)?.drawer?.closeDrawers()
                    org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(it.context, FaqActivity::class.java, arrayOf())
                }
            }
            4 -> {
                setText(R.string.about)
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.exclamation, 0, 0, 0)
                onClick { org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(it.context, AboutActivity::class.java, arrayOf()) }
            }
            5 -> {
                setText(context.getString(R.string.web_version_title))
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_www, 0, 0, 0)
                onClick { org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(it.context, QRActivity::class.java, arrayOf()) }
            }
        }

        compoundDrawablePadding = context.dip(20)
        setPadding(context.dip(30), context.dip(8), context.dip(8), context.dip(8))

        textSize = 16f
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.drawer_selectable)

    }

    /**
     * Group 0 has no children, so expanding it only triggers a redraw of the whole list.
     */
    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)
        if (groupPosition == 0) notifyDataSetChanged()
    }

    // The key list is only changed on the UI thread
    override fun onZoneRemoved(key: String) {
        // Off the UI thread the edit is posted to the main handler, so keys is only touched where
        // views read it. Removing a key that is absent changes nothing, but the list is still
        // refreshed.
        if (isUiThread)
            keys.remove(key).also { notifyDataSetChanged() }
        else
            UiThread.handler.post { keys.remove(key).also { notifyDataSetChanged() } }
    }

    override fun onZoneAdded(key: String, zone: Geozone) {
        if (isUiThread)
            // The key is appended at the end with no duplicate check, so a key reported twice
            // shows as two rows.
            keys.add(key).also { notifyDataSetChanged() }
        else
            UiThread.handler.post { keys.add(key).also { notifyDataSetChanged() } }
    }
}
