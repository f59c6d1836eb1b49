/*
 * Builds the navigation drawer as an expandable list of ten fixed group rows, where only group 1,
 * the places group, has children: an "add place" row followed by one row per geozone. The adapter
 * registers as a zone watcher and updates zoneKeys on the UI thread when zones are added or
 * removed, then refreshes the list. At construction it also listens to the family's paydata node,
 * persists the expire time and refreshes, so the premium-only rows can appear or disappear. That
 * listener is closed on the activity's ON_DESTROY, and the premium row's text is animated by a
 * Timer that callers start and stop.
 */
package com.norleren.gl.FrontEnd

import android.annotation.SuppressLint
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.droid.extensions.views.onClick
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.hanks.htextview.scale.ScaleTextView
import com.norleren.gl.AboutActivity
import com.norleren.gl.EditActivity
import com.norleren.gl.FaqActivity
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.MembersActivity
import com.norleren.gl.QRActivity
import com.norleren.gl.SubscriptionActivity
import com.norleren.gl.backend.ActionPush
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.ListenerHandle
import com.norleren.gl.backend.ZoneWatcher
import com.norleren.gl.chat.ChatModeSwitcher
import com.norleren.gl.model.Geozone
import com.norleren.gl.session.getKglFromContext
import com.norleren.gl.session.sendFeedbackEmail
import gl.kid.alert.R
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * The context must be an AppCompatActivity so its lifecycle can be observed, and several click
 * handlers go further and cast the view's context to MainActivity.
 */
class DrawerListAdapter(private val context: AppCompatActivity) : BaseExpandableListAdapter(), LifecycleObserver, ZoneWatcher {
    /**
     * These dp sizes are converted to pixels once, at construction, using the activity's display
     * density.
     */
    private val childIndent = context.dip(59)
    private val addPlaceIndent = context.dip(57)
    private val smallPadding = context.dip(5)
    /**
     * The geozones map and the user's famKey are read from this object.
     */
    private val kgl = context.getKglFromContext()
    /**
     * This is a copy of the zone keys taken at construction. The list is then kept in step by
     * onZoneRemoved and onZoneAdded, and its order sets the order of the zone rows.
     */
    private val zoneKeys = ArrayList(kgl.geozones.keys)
    /**
     * This holds the paydata listener together with its reference so both can be released together
     * in stopListeningForPremium.
     */
    private val premiumSubscription: Closeable
    /**
     * The timer flips this flag on each tick, and its current value picks which of two strings the
     * premium row shows next.
     */
    var showPremiumWord = false
    /**
     * The Timer created in init is never scheduled; startPremiumTimer replaces it with a fresh one
     * whenever its conditions are met.
     */
    private var premiumTimer: Timer

    init {


        KGL.addZoneWatcher(this)

        // The paydata path is built from the user's famKey.
        val re = DatabaseManager.instance.reference.child("/families/" + kgl.user.famKey + "/paydata")
        val listener = re.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                // Nothing happens unless the snapshot exists and has an expire child.
                if (null != snapshot && snapshot.hasChild("expire")) {
                    val expire = snapshot.child("expire")
                    // The stored value is cast straight to Long, so the expire node is expected to
                    // hold a whole number.
                    KGL.setExpireTimeAndPersist(expire.value as Long)
                    // notifyDataSetChanged has to run on the UI thread, so the call is posted to
                    // the UI handler when the callback arrives on another thread; the refresh
                    // redraws rows 3 and 6, which depend on KGL.isPremiumActive.
                    if (com.droid.extensions.uithread.isUiThread)
                        notifyDataSetChanged()
                    else
                        com.droid.extensions.uithread.UiThread.handler.post { notifyDataSetChanged() }
                }
            }

            // When the listener is cancelled, the last persisted expire time is left as it was.
            override fun onCancelled(p0: DatabaseError?) {}
        })
        premiumSubscription = ListenerHandle(listener, re)

        // This registration is what lets ON_DESTROY reach stopListeningForPremium.
        context.lifecycle.addObserver(this)

        premiumTimer = Timer()
    }


    /**
     * Rows are built straight from zoneKeys and geozones, so no child object is returned.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any? = null
    /**
     * Ids are positions, so the add-place row is always 0 and the zones are 1 to n; removing a
     * zone shifts the ids of the zones after it.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    // The first child of the places group is the "add place" entry, the rest are the zones.
    @SuppressLint("SetTextI18n")
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup) = if (childPosition == 0) {
            TextView(parent.context).apply {
                setText(R.string.add_place)
                setPadding(addPlaceIndent, smallPadding, smallPadding, smallPadding)
                setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                setTextSize(16f)
                // The click assumes the row's context is a MainActivity, and the drawer is closed
                // after zone editing is switched on.
                setOnClickListener { setZoneEditing((it.context as MainActivity),true) ; (it.context as MainActivity).drawer.closeDrawer(Gravity.START)
                }
            }
        } else {
            // Child 0 is the add-place row, so zones are offset by one; for example, childPosition
            // 3 reads zoneKeys[2].
            val zoneKey = zoneKeys[childPosition -1]
            // If the key is no longer in geozones, an empty View takes the row's place.
            kgl.geozones[zoneKey]?.let { zone ->
                parent.context.linearLayout {
                    textView {
                        tag = zoneKeys[childPosition - 1]
                        text = "\u2022 " + zone.name
                        setTextColor(Color.WHITE)
                        // The map is panned only when mapController is not null, but the drawer
                        // closes either way.
                        setOnClickListener {(it.context as MainActivity).mapController?.panTo(zone.center)
                            (it.context as MainActivity).drawer.closeDrawer(Gravity.START)
                        }
                        setPadding(childIndent, smallPadding, smallPadding, smallPadding)
                    }.lparams(width = parent.width - dip(48), height = ViewGroup.LayoutParams.WRAP_CONTENT)
                    imageView {
                        setOnClickListener {
                            val zoneName = zone.name
                            // The zone is not removed here; a confirmation dialog is shown first.
                            showDeleteDialog(it.context, zoneName ,zoneKey)
                        }
                        padding = dip(4)
                        imageResource = R.drawable.ic_clear_black_24dp
                        setColorFilter(Color.WHITE)
                    }.lparams(width = dip(24), height = matchParent)
                }
            } ?: View(parent.context)
        }

    /**
     * For example, three zones give group 1 four children, and every other group gets none.
     */
    override fun getChildrenCount(groupPosition: Int) = if (groupPosition == 1) zoneKeys.size + 1 else 0
    override fun getGroup(groupPosition: Int) = getZonesForGroup(groupPosition)
    /**
     * This count must match the when branches 0 to 9 in getGroupView.
     */
    override fun getGroupCount() = 10
    override fun getGroupId(grp: Int) = grp.toLong()


    @SuppressLint("SetTextI18n")
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View? =
            with(TextView(parent.context)) {
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.drawer_selectable)
                when (groupPosition) {
                    0 -> {
                        setText(R.string.family)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_1, 0, 0, 0)
                        onClick {
                            (it.context as? MainActivity)?.drawer?.closeDrawers()
                            it.context.startActivity<MembersActivity>()
                        }
                    }
                    1 -> {
                        setText(R.string.places)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.place, 0, 0, 0)
                    }
                    2 -> {
                        setText(R.string.family_chat)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_drawer, 0, 0, 0)
                        onClick {
                            ChatModeSwitcher.showFamilyChat((it.context as MainActivity))
                        }


                    }
                    3 -> {
                        // A `return` here leaves getGroupView with an empty View, which hides the
                        // baby monitor teaser for premium users and skips the shared styling at
                        // the end.
                        if (KGL.isPremiumActive)
                            return View(context)
                        setText(context.getString(R.string.baby_monitor))
                        textColor = ContextCompat.getColor(context, R.color.s8_blue)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_microphone_drawer
                                , 0, 0, 0)
                        onClick {
                            ((it.context as? MainActivity))?.let {
                                it.drawer.closeDrawers()
                                // The teaser dialog is shown with an empty tag after the drawer
                                // closes.
                                PremiumTeaserDialog().show(it.fragmentManager,"")}
                        }
                    }
                    4 -> {
                        setText(context.getString(R.string.web_version_title)
                        )
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_www
                                , 0, 0, 0)
                        onClick {
                            it.context.startActivity<QRActivity>()}
                    }
                    5 -> {
                        setText(R.string.settings)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.cogwheel, 0, 0, 0)
                        onClick {it.context.startActivity<EditActivity>()}
                    }
                    6 -> {
                        // As with row 3, premium users get an empty View in place of the
                        // subscription entry.
                        if (KGL.isPremiumActive)
                            return View(context)
                        // The premium entry uses its own layout instead of the plain text row.
                        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                                .inflate(R.layout.premium_drawer, parent, false)
                        view.setOnClickListener {
                            (it.context as? MainActivity)?.drawer?.closeDrawers()
                            it.context.startActivity<SubscriptionActivity>()
                        }
                        // The weak reference lets timer ticks reach the animated text without the
                        // adapter holding the view. It is overwritten each time row 6 is inflated.
                        premiumTextRef = WeakReference(view.findViewById<ScaleTextView>(R.id.premium_text))
                        return view
                    }
                    7 -> {
                        setText(R.string.help)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.round, 0, 0, 0)
                        onClick {
                            (it.context as? MainActivity)?.drawer?.closeDrawers()
                            it.context.startActivity<FaqActivity>()
                        }
                    }
                    8 -> {
                        setText(R.string.about)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.exclamation, 0, 0, 0)
                        onClick {
                            (it.context as? MainActivity)?.drawer?.closeDrawers()
                            it.context.startActivity<AboutActivity>()
                        }
                    }
                    9 -> {
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.shapes, 0, 0, 0)
                        textResource = R.string.tech_support
                        onClick {
                            it.context.sendFeedbackEmail()
                        }
                    }
                }
                // This styling reaches only the rows that fall through the when; rows 3 and 6
                // return early and skip it.
                compoundDrawablePadding = context.dip(20)
                setPadding(context.dip(30), context.dip(8), context.dip(8), context.dip(8))
                textSize = 16f
                gravity = Gravity.CENTER_VERTICAL
                this
            }

    /**
     * Group ids are their positions, which never change because the group count is fixed.
     */
    override fun hasStableIds(): Boolean = true
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)
        // Expanding the places group forces a refresh so its rows are rebuilt from the current
        // zoneKeys.
        if (groupPosition == 1)
            notifyDataSetChanged()
    }



    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun stopListeningForPremium() {
        // Only the paydata listener is released here; the premium timer is left to
        // stopPremiumTimer.
        premiumSubscription.close()
    }

    /**
     * This stays null until row 6 is built, and timer ticks do nothing while it is null or its
     * view has been collected.
     */
    private var premiumTextRef: WeakReference<ScaleTextView>? = null

    // Alternates the premium entry's text once per second.
    fun startPremiumTimer() {
        // The timer is started only when the subscription screen is not active and premium is not
        // active.
        if (!SubscriptionActivity.isActive && !KGL.isPremiumActive) {
            premiumTimer = Timer()
            // There is no initial delay, and the task repeats every 1000 ms on the Timer's own
            // thread; the text itself is changed on the UI thread.
            premiumTimer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // The flag is read and flipped only inside the UI-thread block. Because it
                    // starts false, the first tick shows text_premium_7 and the second shows
                    // premium.
                    context.runOnUiThread { premiumTextRef?.get()?.let {
                        if (showPremiumWord)
                            it.animateText(context.getText(R.string.premium))
                        else
                            it.animateText(context.getText(R.string.text_premium_7))
                        showPremiumWord = !showPremiumWord
                    } }
                }

            }, 0, 1000)
        }
    }

    fun stopPremiumTimer() {
        try {
            // Any exception from cancel is swallowed. A cancelled Timer cannot be scheduled again,
            // so startPremiumTimer creates a new one.
            premiumTimer.cancel()
        } catch (ex: Exception) {
        }

    }

    /**
     * getGroup hands back the live geozones map for the places group and null for every other
     * group.
     */
    fun getZonesForGroup(groupPosition: Int): HashMap<String, Geozone>? = when (groupPosition) {
        1 -> kgl.geozones
        else -> null
    }




    override fun onZoneRemoved(key: String) {
        // The update is applied directly on the UI thread and posted to the UI handler otherwise,
        // so zoneKeys is changed only on the UI thread. Removing a key that is absent leaves the
        // list unchanged, and only the first match is removed.
        if (com.droid.extensions.uithread.isUiThread) {
            zoneKeys.remove(key)
            notifyDataSetChanged()
        } else
            com.droid.extensions.uithread.UiThread.handler.post {
                zoneKeys.remove(key)
                notifyDataSetChanged()
            }
    }

    override fun onZoneAdded(key: String, zone: Geozone) {
        // add appends to the end without checking for duplicates, so a key added twice gives two
        // rows.
        if (com.droid.extensions.uithread.isUiThread) {
            zoneKeys.add(key)
            notifyDataSetChanged()
        } else
            com.droid.extensions.uithread.UiThread.handler.post {
                zoneKeys.add(key)
                notifyDataSetChanged()
            }
    }

    private fun showDeleteDialog(ctx: Context, name: String?, zoneKey: String) {
        ctx.alert {
            titleResource = R.string.title_zone_delete
            // The zone name is formatted into the message string, even when it is null.
            message = ctx.resources.getString(R.string.text_zone_delete, name)
            positiveButton(android.R.string.yes) {
                it.dismiss()
                // Confirming removes the geofence node under the family's familyKey, then removes
                // the zone from the local kgl, and then sends an ActionPush carrying the zone key.
                DatabaseManager.instance.reference.
                        child("/families/" + ctx.getKglFromContext().familyKey +
                                "/geofences/" + zoneKey)
                        .removeValue()
                kgl.removeZone(zoneKey)
                ActionPush(202, zoneKey).send()
            }
            negativeButton(android.R.string.no) {
                // Declining only closes the dialog and changes nothing.
                it.dismiss()
            }
        }.show()
    }
}
