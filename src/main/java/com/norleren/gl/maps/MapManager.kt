package com.norleren.gl.maps

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.support.v7.app.AppCompatActivity
import com.droid.extensions.uithread.UiThread
import com.norleren.gl.model.Geozone
import com.norleren.gl.model.Member
import com.norleren.gl.session.getKglFromActivity
import com.norleren.gl.session.toLatLng
import java.util.Timer

/**
 * The family on the map: one MemberMarker per member id (the user and the family members) and one
 * ZoneFlag per zone key, made through the activity's MapController. While the activity is started
 * the map follows the app's state every few seconds (RefreshTask): new members and zones are added,
 * gone ones removed, and each marker is moved to its member's last fix with its accuracy circle.
 * Map objects are touched on the main thread only.
 */
class MapManager(private val activity: AppCompatActivity, private val controller: MapController) : LifecycleObserver {
    private val members = HashMap<String, MemberMarker>()
    private val bubbles = HashMap<String, Bubble>()
    private val zones = HashMap<String, ZoneFlag>()
    private var timer: Timer? = null

    /** The member whose history is shown or picked (the date picker shows this member's day). */
    var selectedId: String? = null

    /** -1 hides the accuracy circles; any other value draws each at its member's accuracy. */
    var accuracyMode: Int = 0
        set(value) {
            field = value
            UiThread.handler.post(RadiusUpdater(this))
        }

    init {
        sync()
        activity.lifecycle.addObserver(this)
    }

    /** A member's marker as FamilyLayout raises it above the others. */
    class Bubble internal constructor(private val marker: MemberMarker) {
        fun bringToFront(zIndex: Float) {
            marker.setZIndex(zIndex)
        }
    }

    /** Member id → marker. */
    fun getMembers(): Map<String, MemberMarker> = members

    fun getBubbleMap(): Map<String, Bubble> = bubbles

    /** Zone key → flag. */
    fun zoneFlags(): Map<String, ZoneFlag> = zones

    /** Shows the zone [key]; a flag already shown under that key is replaced. */
    fun addZone(key: String, zone: Geozone) {
        zones.put(key, controller.addZone(key, zone))?.remove()
    }

    /** Adds the member's marker, or moves it to the member's last fix; hidden while there is none. */
    fun update(member: Member) {
        val id = member.id ?: return
        val marker = members[id] ?: controller.addMember(member).also {
            members[id] = it
            bubbles[id] = Bubble(it)
        }
        val location = member.location
        if (location == null || location.latitude == 0.0) {
            marker.setVisible(false)
        } else {
            marker.setPosition(location.toLatLng())
            marker.setRadius(location.accuracy.toDouble())
            if (accuracyMode == -1) marker.setCircleRadius(0.0)
            marker.setVisible(true)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun startRefreshing() {
        if (timer != null) return
        timer = Timer("MapManager", true).apply { schedule(RefreshTask(this@MapManager), REFRESH_MILLIS, REFRESH_MILLIS) }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stopRefreshing() {
        timer?.cancel()
        timer = null
    }

    private fun sync() {
        val kgl = activity.getKglFromActivity()
        val shown = LinkedHashMap<String, Member>()
        kgl.user.id?.let { shown[it] = kgl.user }
        if (kgl.familyState == 0) {
            val ids = synchronized(kgl.family.ids) { ArrayList(kgl.family.ids) }
            for (id in ids) kgl.family[id]?.let { shown[id] = it }
        }
        for (id in members.keys.filter { it !in shown }) {
            members.remove(id)?.remove()
            bubbles.remove(id)
            if (selectedId == id) selectedId = null
        }
        for (member in shown.values) update(member)

        val stored = synchronized(kgl.geozones) { HashMap(kgl.geozones) }
        for (key in zones.keys.filter { it !in stored }) zones.remove(key)?.remove()
        for ((key, zone) in stored) if (key !in zones) addZone(key, zone)
        RadiusUpdater(this).run()
    }

    companion object {
        private const val REFRESH_MILLIS = 10000L

        /** Brings the map up to date with the app's state, on the main thread. */
        @JvmStatic
        fun refresh(manager: MapManager) {
            UiThread.handler.post { if (manager.timer != null) manager.sync() }
        }
    }
}
