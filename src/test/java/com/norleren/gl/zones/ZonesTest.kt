/*
 * Shared test helpers for the zone tests, plus tests for adding, moving, deleting and merging
 * zones. TestFamily puts a fresh family on the server with a random suffix and signs this user in,
 * since the app and database stay alive across tests. Its commands() reads the zone pushes this
 * phone sent, and stored() reads the server's zones. Each test acts through views, the map or
 * dialogs, calls idle() so queued main-looper work runs, then compares server zones, app.geozones,
 * map markers and sent commands. A successful save or delete also ends selectionMode.
 */
package com.norleren.gl.zones

import android.app.DialogFragment
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.FrontEnd.PinchZoomDialog
import com.norleren.gl.FrontEnd.UpgradePremiumDialog
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Family
import com.norleren.gl.model.Geozone
import com.norleren.gl.session.formatDistance
import com.onesignal.OneSignal
import gl.kid.alert.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/**
 * Runs the work queued on the main looper; the tests call it after each write or click so
 * callbacks and dialogs are in place before they assert.
 */
internal fun idle() = ShadowLooper.idleMainLooper()

/** Every view under root (itself first). */
internal fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/**
 * Collects the text of every TextView under root in depth-first order, root first.
 */
internal fun texts(root: View) = views(root).mapNotNull { (it as? TextView)?.text?.toString() }

/**
 * A family as the family screen leaves it after joining: this user (parent or kid), one other member (Bob) with a
 * push id, and [zones] already on the server. The app keeps its state across tests, so each family is new.
 */
internal class TestFamily(kid: Boolean = false, zones: Map<String, Geozone> = emptyMap()) {
    /**
     * An 8-character random suffix keeps each test's family, user and member keys unique, so data
     * left by earlier tests does not mix in.
     */
    private val n = UUID.randomUUID().toString().take(8)
    val key = "f$n"
    val uid = "u$n"
    val mid = "m$n"
    val app = Screens.app
    val db = DatabaseManager.reference
    val family = db.child("families").child(key)

    init {
        // A fresh process and install: no settings or premium known yet, no screens following the zones or the members.
        UserData.clear()
        KGL.setExpireTimeAndPersist(0)
        KGL.zoneWatchers.clear()
        KGL.memberWatchers.clear()
        // Bob's user record, with a random push id and historyOn set to 1.
        db.child("users").child(mid).setValue(mapOf("id" to mid, "name" to "Bob", "pushId" to UUID.randomUUID().toString(), "historyOn" to 1))
        family.child("members2").setValue(mapOf(mid to true, uid to true))
        for ((k, z) in zones) family.child("geofences").child(k).setValue(z)
        UserData.mapsProvider = "google.com"
        // role takes the kid flag, so kid = true makes this user a child.
        app.user.apply { id = uid; role = kid; famKey = key }
        // The user's id, role and family key are set before the family is built and before
        // onUserSignedIn; the final idle lets the work those calls queue run before a test starts.
        app.family = Family.getNewFamily(key, app)
        app.familyState = 0
        UserData.updateFromUser(app.user)
        app.onUserSignedIn()
        idle()
    }

    fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity = Screens.start(intent)

    fun map(activity: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        // The map is delivered through a callback; idle lets it arrive, and `map!!` fails if it
        // has not.
        activity.googleMapFragment!!.getMapAsync { map = it }
        idle()
        return map!!
    }

    /** The zone commands this phone sent to the family (ActionPush 201 and 202), as (type, value). */
    fun commands(): List<Pair<Int, String>> = OneSignal.postedNotifications.toList()
            .mapNotNull { it.optJSONObject("data") }.filter { it.optString("id") == uid && it.getInt("t") in 201..202 }
            .map { it.getInt("t") to it.getString("v") }

    /** The family's zones as the server holds them. */
    fun stored(): Map<String, Geozone> {
        return Screens.snapshot(family.child("geofences"))!!.children.associate { it.key!! to it.getValue(Geozone::class.java)!! }
    }

    /** The server grants premium (after it verified a purchase). */
    fun premium() {
        // An expiry 30 days ahead (30 × 86,400,000 ms) counts as premium; idle lets the app hear
        // of it.
        family.child("paydata").child("expire").setValue(System.currentTimeMillis() + 30 * 86400000L)
        idle()
    }
}

/** Zones: added from the guide and the drawer, moved by dragging their flag, the free limit, kids. */
@RunWith(RobolectricTestRunner::class)
class ZonesTest {
    private val home = Geozone("Home", LatLng(55.70, 37.50), 150.0)
    private val school = Geozone("School", LatLng(55.71, 37.52), 200.0)

    @After
    fun leave() {
        Screens.app.familyState = -2
    }

    /**
     * Saving means typing the name and pressing the main floating button; an empty name is tried
     * in addTheFirstZoneFromTheGuide.
     */
    private fun save(ma: MainActivity, name: String) {
        ma.findViewById<EditText>(R.id.zone_name).setText(name)
        ma.findViewById<View>(R.id.fab).performClick()
        idle()
    }

    private fun addPlaceRow(ma: MainActivity) =
            ma.drawerListView.expandableListAdapter.getChildView(1, 0, false, null, ma.drawerListView)

    @Test
    fun addTheFirstZoneFromTheGuide() {
        val f = TestFamily()
        val ma = f.main()
        val map = f.map(ma)
        val guide = ma.fragmentManager.findFragmentByTag("zone_add") as DialogFragment
        // Presses the guide dialog's view whose text is the "add" word, which starts selection
        // mode.
        views(guide.view!!).first { (it as? TextView)?.text == ma.getString(R.string.word_add) }.performClick()
        idle()
        assertTrue(ma.selectionMode)
        assertEquals(View.VISIBLE, ma.findViewById<View>(R.id.zone_utils).visibility)
        assertTrue(ma.fragmentManager.fragments.any { it is PinchZoomDialog })
        // An empty name is not saved: selection mode stays on and the server holds no zone.
        save(ma, "")
        assertTrue(ma.selectionMode && f.stored().isEmpty())
        // The place search moves the map there; the user pinches the circle to size.
        (ma.fragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as PlaceAutocompleteFragment)
                .choosePlace(object : Place { override fun getLatLng() = LatLng(55.75, 37.61) })
        // Zoom sets the circle's size; the meters text shown at this zoom is read before saving.
        map.moveCamera(CameraUpdateFactory.zoomTo(14f))
        idle()
        val shown = ma.findViewById<TextView>(R.id.meters_view).text.toString()
        save(ma, "School")

        val (key, zone) = f.stored().entries.single()
        // The radius is taken from the saved zone, so this checks name and center, and the next
        // line checks that the radius matches the meters text that was shown.
        assertEquals(Geozone("School", LatLng(55.75, 37.61), zone.radius), zone)
        assertEquals(shown, formatDistance(zone.radius.toFloat()))
        assertEquals(zone, f.app.geozones[key])
        // Adding sends one 201 command whose value is the zone's toString().
        assertEquals(listOf(201 to zone.toString()), f.commands())
        assertFalse(ma.selectionMode)
        assertTrue(map.markers.any { it.snippet == key })
        // Out of editing the map zooms in past the editing limit again.
        map.moveCamera(CameraUpdateFactory.zoomTo(18f))
        // At zoom 18 the camera keeps 18, past the limit used while editing.
        assertEquals(18f, map.cameraPosition.zoom)
    }

    @Test
    fun thePinchHintGoesAwayEvenAfterTheScreenWasLeft() {
        val f = TestFamily(zones = mapOf("-a" to home))
        // buildActivity gives a controller, so the test can pause, save state and stop the screen
        // while the hint is still up.
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(f.app, MainActivity::class.java)).setup()
        idle()
        f.map(screen.get())
        // Timer threads that were running before the hint, so that only threads started since then
        // are compared later.
        val timers = Screens.timerThreads()
        addPlaceRow(screen.get()).performClick()
        idle()
        val hint = screen.get().fragmentManager.fragments.single { it is PinchZoomDialog }
        screen.pause().saveInstanceState(Bundle()).stop()
        // Waits 4.5 seconds of real time so the hint's timer fires while the screen is stopped;
        // the hint must then be removed and its timer thread gone.
        Thread.sleep(4500)
        idle()
        assertFalse(hint.isAdded)
        // the hint's timer is done with its thread
        assertEquals(emptySet<Thread>(), Screens.timerThreads() - timers)
    }

    @Test
    fun freeFamiliesKeepTwoZones() {
        val f = TestFamily(zones = mapOf("-a" to home, "-b" to school))
        val ma = f.main()
        f.map(ma)
        addPlaceRow(ma).performClick()
        idle()
        // A third zone on a free family opens UpgradePremiumDialog and is neither stored nor sent.
        save(ma, "Park")
        assertTrue(ma.fragmentManager.fragments.any { it is UpgradePremiumDialog })
        assertEquals(setOf("-a", "-b"), f.stored().keys)
        assertTrue(f.commands().isEmpty())

        f.premium()
        // After premium the same save goes through, giving three zones on the server and in the
        // app.
        save(ma, "Park")
        assertEquals(3, f.stored().size)
        assertEquals(3, f.app.geozones.size)
    }

    @Test
    fun dragAFlagToMoveTheZone() {
        val f = TestFamily(zones = mapOf("-a" to home, "-b" to school))
        val ma = f.main()
        val map = f.map(ma)
        // Dragging the Home flag starts editing that zone with its name filled in; the camera move
        // below sets where it is saved.
        map.dragMarker(map.markers.single { it.snippet == "-a" }, LatLng(55.8, 37.8))
        idle()
        assertTrue(ma.selectionMode)
        assertEquals("Home", ma.findViewById<EditText>(R.id.zone_name).text.toString())
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.72, 37.55), 16f))
        idle()
        // Editing is allowed past the free limit.
        save(ma, "Home")

        val zones = f.stored()
        assertEquals(2, zones.size)
        // The moved zone is stored under a new key, so "-a" is gone, and the commands are a delete
        // of "-a" followed by an add of the moved zone.
        assertNull(zones["-a"])
        val (key, moved) = zones.entries.single { it.value.name == "Home" }
        assertEquals(LatLng(55.72, 37.55), moved.center)
        assertEquals(zones, f.app.geozones)
        assertEquals(listOf(202 to "-a", 201 to moved.toString()), f.commands())
        assertTrue(map.markers.none { it.snippet == "-a" })
        assertTrue(map.markers.any { it.snippet == key })
    }

    @Test
    fun deleteAZoneWhileEditingIt() {
        val f = TestFamily(zones = mapOf("-a" to home))
        val ma = f.main()
        val map = f.map(ma)
        map.dragMarker(map.markers.single { it.snippet == "-a" }, LatLng(55.8, 37.8))
        idle()
        // The second floating button deletes the zone being edited, once the dialog is confirmed.
        ma.findViewById<View>(R.id.fab2).performClick()
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(f.stored().isEmpty())
        assertTrue(f.app.geozones.isEmpty())
        assertEquals(listOf(202 to "-a"), f.commands())
        assertFalse(ma.selectionMode)
        assertTrue(map.markers.none { it.snippet == "-a" })
    }

    @Test
    fun kidsCannotEditZones() {
        val f = TestFamily(kid = true, zones = mapOf("-a" to home))
        val ma = f.main()
        val map = f.map(ma)
        val flag = map.markers.single { it.snippet == "-a" }
        // A kid's flags cannot be dragged, and a forced drag starts no editing and shows no guide.
        assertFalse(flag.isDraggable)
        map.dragMarker(flag, LatLng(55.8, 37.8))
        idle()
        assertFalse(ma.selectionMode)
        assertNull(ma.fragmentManager.findFragmentByTag("zone_add"))
    }

    @Test
    fun zonesFromTheServerAreMerged() {
        val f = TestFamily(zones = mapOf("-a" to home, "-b" to school))
        val ma = f.main()
        f.map(ma)
        val park = Geozone("Park", LatLng(55.9, 37.9), 300.0)
        // setValue replaces the whole geofences node: "-a" renamed, "-b" dropped, "-c" new.
        f.family.child("geofences").setValue(mapOf("-a" to Geozone("Home 2", home.center, 150.0), "-c" to park))
        idle()
        // Unseen keys come in, vanished ones go; a zone already known keeps its local copy.
        assertEquals(mapOf("-a" to home, "-c" to park), f.app.geozones)
        assertEquals(mapOf("-a" to home, "-c" to park), UserData.zones)
        val list = ma.drawerListView
        // Rows 1 and 2 of the Places group, after the add row, list the merged zones.
        val rows = (1..2).map { texts(list.expandableListAdapter.getChildView(1, it, false, null, list)).first() }
        assertEquals(listOf("\u2022 Home", "\u2022 Park"), rows)
    }
}
