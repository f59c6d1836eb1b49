package com.norleren.gl.location

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.location.Location
import android.location.LocationManager
import com.google.firebase.auth.FirebaseAuth
import com.norleren.gl.ScheduleService
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.PushRegistry
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Family
import com.norleren.gl.model.Member
import com.onesignal.OneSignal
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/**
 * This phone, for the location tests: signed in to a new family as the sign-in and family screens leave it, and the
 * system's part (starting the services the app starts, the GPS, the other phones' pushes, the server's writes).
 */
object Phone {
    val app get() = Screens.app
    val lm get() = app.getSystemService(LocationManager::class.java)!!
    val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    lateinit var key: String
    lateinit var uid: String
    private var clock = 0L
    private val live = HashMap<String, ServiceController<out Service>>()

    /**
     * Signs Ann in and enters a new family with [parent] (the other phone); [zones] are the family's zones on the
     * server; [locationOn]: the phone's location setting (network location) is on.
     */
    fun join(parent: Member = parent(), vararg zones: Pair<String, Map<String, Any>>, locationOn: Boolean = true): Member {
        // A fresh process: no family yet, no push ids known, no follow-up waiting.
        app.familyState = -2
        listOf("kidsIds", "parentsIds").forEach { (field(PushRegistry::class.java, it).get(PushRegistry) as MutableMap<*, *>).clear() }
        PushRegistry.webIds.clear()
        field(ScheduleService::class.java, "nextPending").setBoolean(null, false)
        live.clear()
        ShadowLooper.idleMainLooper()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        if (locationOn) shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        uid = FirebaseAuth.getInstance().signInAnonymously().result!!.user!!.uid
        key = "f" + UUID.randomUUID().toString().replace("-", "").take(19)
        val family = DatabaseManager.reference.child("families").child(key)
        for ((k, z) in zones) family.child("geofences").child(k).setValue(z)
        family.child("members2").setValue(mapOf(uid to true, parent.id to true))
        app.user.apply { id = uid; name = "Ann Lee"; famKey = key }
        app.family = Family.getNewFamily(key, app)
        app.familyState = 0
        UserData.updateFromUser(app.user)
        app.family += parent
        app.user.send()
        app.onUserSignedIn()
        clock = System.currentTimeMillis()
        run()
        return parent
    }

    fun parent(pushId: String? = UUID.randomUUID().toString()) = Member().apply {
        id = "p" + UUID.randomUUID().toString().take(8)
        name = "Bob Lee"
        phoneNumber = "+15550100"
        this.pushId = pushId
    }

    fun zone(name: String, lat: Double, lng: Double, radius: Double = 150.0) =
            mapOf("name" to name, "lat" to lat, "lng" to lng, "radius" to radius)

    /** After a test: no family, and what waits on the clock has run. */
    fun leave() {
        app.familyState = -2
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.MINUTES)
        run()
    }

    /** The main thread runs; each service the app started runs as the system runs it, until none is left. */
    fun run() {
        while (true) {
            ShadowLooper.idleMainLooper()
            live.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: continue
            if (name == GPSControl::class.java.name) {
                // An IntentService: onHandleIntent with the intent, then it ends.
                val c = Robolectric.buildService(GPSControl::class.java, intent).create()
                c.get().onHandleIntent(intent)
                c.destroy()
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val c = live.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            c.withIntent(intent).startCommand(0, 1)
        }
    }

    /** The notifications on the screen, but the live watch's own. */
    fun shown() = nm.allNotifications.filter { it.channelId != "GPS" }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> running(cls: Class<T>) = live[cls.name]!!.get() as T

    /** The GPS gets a fix [seconds] after the last one; LocationManager hands it on. */
    fun move(lat: Double, lng: Double, acc: Float = 10f, seconds: Long = 60) {
        clock += seconds * 1000
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = acc; time = clock; elapsedRealtimeNanos = clock * 1000000
        })
        run()
    }

    /** A push the other phone ([from]) sends to this phone through OneSignal. */
    fun pushToMe(from: String, t: Int, v: String, ts: Long = System.currentTimeMillis()) = post(JSONObject()
            .put("data", JSONObject().put("id", from).put("t", t).put("v", v).put("ts", ts)))

    fun post(json: JSONObject) {
        OneSignal.postNotification(json.put("include_player_ids", JSONArray().put(app.user.pushId)), null)
        run()
    }

    /** Pushes sent since [mark] (a size of OneSignal's list) to [pushId], with their data type. */
    fun sent(mark: Int, pushId: String?) = OneSignal.postedNotifications.drop(mark)
            .filter { it.getJSONArray("include_player_ids").toString().contains("\"$pushId\"") }

    fun read(path: String): Any? = Screens.snapshot(DatabaseManager.reference.child(path))?.value

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
}
