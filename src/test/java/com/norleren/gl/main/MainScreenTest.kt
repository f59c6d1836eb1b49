/*
 * Drives the main screen the way a user reaches it, through the family screen's "create a new
 * family" button, with native graphics and a 600 × 1000 dp screen. The server's side is played by
 * writes to DatabaseManager.reference paths: users/<id> for records, and families/<key> for
 * members2, geofences and paydata. Then the main looper is idled so the listeners carry the
 * changes to the map, the family bar and the member popup. Small helpers find views by text or
 * tag, get the Google map through getMapAsync, read popup fields and fetch the latest dialog of a
 * type. waitFor mixes looper idling with real sleeps for work done on other threads.
 */
package com.norleren.gl.main

import android.Manifest
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.EditActivity
import com.norleren.gl.FamilyActivity
import com.norleren.gl.FrontEnd.InviteCodeDialog
import com.norleren.gl.FrontEnd.PinchZoomDialog
import com.norleren.gl.FrontEnd.PremiumTeaserDialog
import com.norleren.gl.FrontEnd.UpgradePremiumDialog
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import com.norleren.gl.location.GPSControl
import com.norleren.gl.maps.MapProvider
import com.onesignal.OneSignal
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/** The main screen (issue 8): the family on the map, the family bar, the member popup, the intents that open it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1000dp")
class MainScreenTest {
    /**
     * Getters, not stored values, so each access reads the current application and database
     * reference.
     */
    private val app get() = Screens.app
    private val db get() = DatabaseManager.reference
    /**
     * Wall-clock milliseconds, used for the records' "time" field.
     */
    private val now get() = System.currentTimeMillis()

    /**
     * idleFor moves the looper's clock forward by ms and runs every task due by then; with 0 it
     * runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main thread until cond holds: photos load on worker threads and hand back to it. */
    private fun waitFor(millis: Long = 5000, cond: () -> Boolean) {
        // With the default 5000 ms this makes 500 rounds, each 10 ms of looper time and 10 ms of
        // real sleep.
        for (i in 0 until millis / 10) {
            idle(10)
            if (cond()) return
            Thread.sleep(10)
        }
        // The last check runs after the loop too, so a late result still passes and a miss fails
        // with this message.
        assertTrue("waited in vain", cond())
    }

    /** Signed in as the app signs in, then "Create a new family": the main screen as the family screen opens it. */
    private fun mainScreen(provider: MapProvider = MapProvider.GOOGLE): MainActivity {
        // The settings and KGL's watcher lists outlive a test (they are static): this test's screen starts afresh.
        UserData.mapsProvider = provider.provider
        // Theme 0 is where the cycle starts: the first theme-button click in the map-style test
        // expects the night style.
        UserData.theme = 0
        UserData.wtEnabled = true
        UserData.plusBtnEnabled = true
        KGL.zoneWatchers.clear()
        KGL.memberWatchers.clear()
        // A fresh anonymous user each time, so the family created below belongs to this test
        // alone.
        app.user.id = FirebaseAuth.getInstance().signInAnonymously().result!!.user!!.uid
        app.familyState = -1
        val family = Screens.start<FamilyActivity>(Intent(app, FamilyActivity::class.java))
        // Clicking the button creates the family and starts MainActivity, which Screens.next then
        // returns.
        find(family.window.decorView, app.getString(R.string.create_family))!!.performClick()
        val ma = Screens.next<MainActivity>()!!
        idle(500)
        return ma
    }

    /** A member joins as the server has it: its record users/<id>, then families/<key>/members2/<id>. */
    private fun join(name: String, vararg record: Pair<String, Any?>): String {
        val id = name + UUID.randomUUID()
        // The record's pairs come last, and mapOf keeps the last value for a key, so a caller can
        // override "time" (the popup test passes ShadowSystem's clock).
        db.child("users").child(id).setValue(mapOf("id" to id, "name" to name, "time" to now, *record))
        // The record is written before the membership, so when the family listener sees the new
        // member its record already exists.
        db.child("families").child(app.familyKey).child("members2").child(id).setValue(true)
        idle(500)
        return id
    }

    private fun record(id: String, vararg fields: Pair<String, Any?>) {
        // updateChildren changes only the listed fields; the record's other fields keep their
        // values.
        db.child("users").child(id).updateChildren(mapOf(*fields))
        idle(100)
    }

    /** The view showing this text (or described by it), shown or not. */
    private fun find(v: View, text: String): View? {
        // Depth-first: the first match in child order wins, even when the view is hidden.
        if ((v as? TextView)?.text?.toString() == text || v.contentDescription?.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun googleMap(ma: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        ma.googleMapFragment!!.getMapAsync { map = it }
        // The getMapAsync callback runs on the main looper, so idling delivers it before the map
        // is returned.
        idle()
        return map!!
    }

    private fun popupText(ma: MainActivity, id: Int) = ma.memberMenu.contentView.findViewById<TextView>(id).text.toString()

    private fun popupButton(ma: MainActivity, label: Int) = find(ma.memberMenu.contentView, ma.getString(label))!!

    /**
     * The newest fragment of that type, or null once it has been dismissed.
     */
    private inline fun <reified T : DialogFragment> dialog(ma: MainActivity) = ma.fragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    /** The member's column in the family bar: a tap there is the user's tap on the member's photo. */
    private fun barPhoto(ma: MainActivity, id: String) = ma.familyView.findViewWithTag<View>(id)!!

    @Test
    fun familyMembersAreOnTheMapWithTheirPhotosAndFollowTheirRecords() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A last known GPS fix lets the screen place the user's own marker at 48.85 before any fix
        // is handled.
        shadowOf(app.getSystemService(android.location.LocationManager::class.java))
                .setLastKnownLocation("gps", Location("gps").apply { latitude = 48.85; longitude = 2.35; accuracy = 20f; time = now })
        val ma = mainScreen()
        val map = googleMap(ma)
        // Another member's photo, uploaded by that member's phone.
        val bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        val id = "ann" + UUID.randomUUID()
        val bytes = java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The photo is stored under the family key and the member's id, where the bar must find it
        // for the wait at the photo check to pass.
        FirebaseStorage.getInstance().getReference(app.familyKey).child(id).putBytes(bytes)
        db.child("users").child(id).setValue(mapOf("name" to "Ann Lee", "lat" to 48.86, "lng" to 2.34, "acc" to 30.0, "time" to now))
        db.child("families").child(app.familyKey).child("members2").child(id).setValue(true)
        idle(500)

        val marker = map.markers.single { it.snippet == id }
        assertTrue(marker.isVisible)
        assertEquals(48.86, marker.position.latitude, 1e-9)
        // The accuracy circle is centred on the marker, and its radius is the record's acc of 30
        // m.
        assertEquals(30.0, map.circles.single { it.center == marker.position }.radius, 1e-9)
        val own = map.markers.single { it.snippet == app.userId }
        assertEquals(48.85, own.position.latitude, 1e-9)
        val photo = barPhoto(ma, id).findViewById<ImageView>(R.id.member_photo)
        // Decoding happens off the main thread, so the test polls until the drawable is a bitmap.
        waitFor { photo.drawable is BitmapDrawable }

        // Only lat and acc change; the marker moves north and its circle shrinks to 12 m.
        record(id, "lat" to 48.87, "acc" to 12.0)
        assertEquals(48.87, marker.position.latitude, 1e-9)
        assertEquals(12.0, map.circles.single { it.center == marker.position }.radius, 1e-9)
        // The own place, as the location service hands it on.
        val fix = Location("gps").apply { latitude = 48.80; longitude = 2.30; accuracy = 5f; time = now }
        // An intent of type "HIGH" carrying the fix, handled synchronously, is how the location
        // service hands a position to the screen.
        Robolectric.buildIntentService(GPSControl::class.java, Intent(app, GPSControl::class.java).setType("HIGH").putExtra("location", fix))
                .create().handleIntent()
        idle(100)
        assertEquals(48.80, own.position.latitude, 1e-9)

        // A zone another parent adds: the map takes it in at its next periodic refresh (every 10 s).
        val zone = db.child("families").child(app.familyKey).child("geofences").push()
        zone.setValue(mapOf("name" to "Home", "lat" to 48.8, "lng" to 2.3, "radius" to 150.0))
        // 12 000 ms covers one 10 s refresh with a margin; a zone marker's snippet is the key
        // push() gave it.
        waitFor(12000) { map.markers.any { it.snippet == zone.key } }
        // A member who leaves: off the map and out of the bar.
        db.child("families").child(app.familyKey).child("members2").child(id).removeValue()
        idle(500)
        assertTrue(map.markers.none { it.snippet == id })
        // Leaving removes the member's column from the bar, not just the marker.
        assertNull(ma.familyView.findViewWithTag<View>(id))
    }

    @Test
    fun mapStyleZoomTiltAndSeeAllFromTheControls() {
        val ma = mainScreen()
        val map = googleMap(ma)
        // Two members at 55.70/37.50 and 55.80/37.70: "see all" must centre on their midpoint,
        // 55.75/37.60.
        join("a", "lat" to 55.70, "lng" to 37.50)
        join("b", "lat" to 55.80, "lng" to 37.70)
        val theme = ma.findViewById<View>(R.id.theme_button)
        // The theme button cycles through three states: night style, then map type 2
        // (GoogleMap.MAP_TYPE_SATELLITE), then type 1 (MAP_TYPE_NORMAL) with the day style.
        theme.performClick()
        assertEquals(MapStyleOptions.loadRawResourceStyle(app, R.raw.map_style_night).toString(), map.mapStyle.toString())
        theme.performClick()
        assertEquals(2, map.mapType)
        theme.performClick()
        assertEquals(1, map.mapType)
        assertEquals(MapStyleOptions.loadRawResourceStyle(app, R.raw.map_style_day).toString(), map.mapStyle.toString())

        ma.findViewById<View>(R.id.see_all_button).performClick()
        val fit = map.cameraPosition
        assertEquals(55.75, fit.target.latitude, 0.01)
        assertEquals(37.60, fit.target.longitude, 0.01)
        ma.findViewById<View>(R.id.zoom_in).performClick()
        // Zoom in and out each step by exactly one level from the fitted zoom.
        assertEquals(fit.zoom + 1, map.cameraPosition.zoom, 1e-4f)
        ma.findViewById<View>(R.id.zoom_out).performClick()
        assertEquals(fit.zoom, map.cameraPosition.zoom, 1e-4f)
        // The locate button toggles: the first press tilts the camera, the second returns the tilt
        // to 0.
        ma.findViewById<View>(R.id.locate).performClick()
        assertTrue(map.cameraPosition.tilt > 0f)
        ma.findViewById<View>(R.id.locate).performClick()
        assertEquals(0f, map.cameraPosition.tilt)

        // The chat shown in place of the map and closed again: the same map, the same camera.
        ma.drawer.openDrawer(android.view.Gravity.START)
        idle(500)
        find(ma.drawerListView, ma.getString(R.string.family_chat))!!.performClick()
        idle(500)
        assertFalse(ma.chatFragment.isHidden)
        ma.onBackPressed()
        idle(500)
        assertTrue(ma.chatFragment.isHidden)
        // Showing and hiding the chat leaves the camera exactly where "see all" put it.
        assertEquals(fit.target, map.cameraPosition.target)
        assertEquals(fit.zoom, map.cameraPosition.zoom, 1e-4f)
    }

    @Test
    fun yandexMapChosenInTheSettingsShowsTheFamilyAndMeasuresZones() {
        val ma = mainScreen(MapProvider.YANDEX)
        val map = ma.findViewById<MapView>(R.id.yandex_map).map
        val id = join("kid", "lat" to 59.93, "lng" to 30.31, "acc" to 25.0)
        join("dad", "lat" to 59.94, "lng" to 30.33)
        idle(500)
        // Each member's placemark carries the member id as its userData.
        val placemark = map.mapObjects.objects.filterIsInstance<PlacemarkMapObject>().single { it.userData == id }
        assertEquals(59.93, placemark.geometry.latitude, 1e-9)
        val theme = ma.findViewById<View>(R.id.theme_button)
        theme.performClick()
        assertTrue(map.isNightModeEnabled)
        theme.performClick()
        assertFalse(map.isNightModeEnabled)
        ma.findViewById<View>(R.id.see_all_button).performClick()

        // A new zone: the hint shows the first time, a tap takes it away; the readout is the radius of 75 dp on the map.
        ma.drawerListView.expandGroup(1)
        idle(500)
        find(ma.drawerListView, ma.getString(R.string.add_place))!!.performClick()
        ma.drawerListView.collapseGroup(1) // as found: this drawer hears of zones other tests add
        idle(500)
        // The pinch-zoom hint appears the first time a zone is added; tapping its view dismisses
        // it.
        val hint = dialog<PinchZoomDialog>(ma)!!
        hint.view!!.performClick()
        idle(500)
        assertNull(dialog<PinchZoomDialog>(ma))
        val camera = map.cameraPosition
        // Ground metres for 75 px: 40 075 016.7 × cos(latitude) / (256 × 2^zoom) per pixel. At
        // zoom 10 and latitude 59.93 that is 152.87 × 0.501 ≈ 76.6 m per pixel, so about 5 745 m.
        val metres = 75 / (256 * Math.pow(2.0, camera.zoom.toDouble())) * 40075016.7 * Math.cos(Math.toRadians(camera.target.latitude))
        val (number, unit) = ma.findViewById<TextView>(R.id.meters_view).text.toString().split(' ')
        // The readout is "<number> <unit>"; feet are converted at 0.3048 m so either unit compares
        // in metres.
        val shown = number.toDouble() * (if (unit == "ft") 0.3048 else 1.0)
        // The readout only has to match within 1 %.
        assertEquals(metres, shown, metres * 0.01)
    }

    @Test
    fun familyBarSelectsCentresAndInvitesWithinTheFreeLimit() {
        val ma = mainScreen()
        val map = googleMap(ma)
        val ann = join("Ann", "lat" to 40.0, "lng" to -3.0, "android" to true, "wtEnabled" to true)
        val bob = join("Bob", "lat" to 41.0, "lng" to -4.0)
        // Bar columns are tagged "_" plus the member id in join order, while barPhoto finds the
        // inner view tagged with the bare id.
        val columns = (0 until ma.familyView.childCount).mapNotNull { ma.familyView.getChildAt(it).tag as? String }
        assertEquals(listOf("_$ann", "_$bob"), columns)

        // The first tap only centres the map on the member; the second, below, opens the popup.
        barPhoto(ma, ann).performClick()
        assertEquals(40.0, map.cameraPosition.target.latitude, 1e-9)
        assertFalse(ma.memberMenu.isShowing)
        barPhoto(ma, ann).performClick()
        idle(100)
        assertTrue(ma.memberMenu.isShowing)
        assertEquals("Ann", popupText(ma, R.id.name_view))
        ma.findViewById<View>(R.id.see_all_button).performClick()
        assertFalse(ma.memberMenu.isShowing)

        val plus = ma.findViewById<View>(R.id.show_add_member)
        // With the user and two members the plus button opens the invite dialog; after a fourth
        // member joins it opens the upgrade dialog.
        plus.performClick()
        idle()
        assertNotNull(dialog<InviteCodeDialog>(ma))
        join("Cy")
        plus.performClick()
        idle()
        assertNotNull(dialog<UpgradePremiumDialog>(ma))
        // The walkie-talkie channel switches are premium: they show once the server has the family's expiry.
        assertNull(ma.familyView.findViewWithTag<View>("_$ann").findViewById<View>(R.id.walkie_switcher)?.takeIf { it.isShown })
        // An expiry one day ahead (86 400 000 ms) makes the family premium, and the bar is
        // rebuilt.
        db.child("families").child(app.familyKey).child("paydata").child("expire").setValue(now + 86400000L)
        idle(500)
        val switch = ma.familyView.findViewWithTag<View>("_$ann").findViewById<View>(R.id.walkie_switcher)
        assertTrue(switch.isShown)
        // The bar was made again, Ann's name known: she has no photo, so her initials on a round colour are drawn.
        val letters = barPhoto(ma, ann).findViewById<ImageView>(R.id.member_photo)
        waitFor { letters.drawable != null && letters.drawable !is BitmapDrawable }
        val drawn = Bitmap.createBitmap(letters.width, letters.height, Bitmap.Config.ARGB_8888).also { letters.draw(Canvas(it)) }
        // A non-transparent centre pixel shows that something was drawn, not an empty drawable.
        assertTrue(drawn.getPixel(letters.width / 2, letters.height / 2) != 0)
        switch.performClick()
        assertEquals(ma.getString(R.string.channel_close), ShadowToast.getTextOfLatestToast())
        // Closing a member's channel shows a toast and adds that member's id to
        // UserData.disabledPeers.
        assertTrue(UserData.disabledPeers.contains(ann))
        ma.findViewById<View>(R.id.show_add_member).performClick()
        idle()
        // Once the family is premium, the plus button opens the invite dialog again despite four
        // members.
        assertTrue(ma.fragmentManager.fragments.last() is InviteCodeDialog)

        // Dragged past its end, the bar gives way by a third of the screen at most.
        join("Di")
        idle(100)
        val bar = ma.familyBar
        // range is how far the content can scroll normally: the content width minus the visible
        // width.
        val range = ma.familyView.width - bar.width
        assertTrue(range > 0)
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 550f, 20f, 0))
        // Twenty moves of 100 px each drag from x = 550 to -1450, 2000 px in all, far past range.
        for (i in 1..20) bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 550f - 100 * i, 20f, 0))
        assertTrue(bar.scrollX > range)
        // The overscroll is capped at a third of the screen width in pixels.
        assertTrue(bar.scrollX <= range + app.resources.displayMetrics.widthPixels / 3)
    }

    @Test
    fun memberPopupShowsTheMemberFollowsItAndFlingsAway() {
        val ma = mainScreen()
        db.child("families").child(app.familyKey).child("geofences").push()
                .setValue(mapOf("name" to "School", "lat" to 52.52, "lng" to 13.40, "radius" to 200.0))
        // Updated just now, by the clock the framework's relative times read.
        val id = join("Ann", "time" to ShadowSystem.currentTimeMillis(), "lat" to 52.5201, "lng" to 13.4001, "acc" to 10.0, "batteryLevel" to -80,
                "connType" to 1, "notifOn" to 0)
        // The first tap selects the member and the second opens the popup.
        barPhoto(ma, id).performClick()
        barPhoto(ma, id).performClick()
        idle(100)
        assertEquals("Ann", popupText(ma, R.id.name_view))
        assertEquals("80", popupText(ma, R.id.battery_text))
        assertEquals("School", popupText(ma, R.id.location_text))
        assertEquals(ma.getString(R.string.just_now), popupText(ma, R.id.last_updated_text))
        assertTrue(ma.memberMenu.contentView.findViewById<View>(R.id.notif_indicator).isShown)
        record(id, "batteryLevel" to 15, "notifOn" to 1)
        // The open popup follows the record: the battery reads 15, and notifOn 1 hides the
        // indicator below.
        assertEquals("15", popupText(ma, R.id.battery_text))
        // Each update builds the buttons anew: the scroll listeners of the buttons it replaced are gone.
        val buttons = ma.memberMenu.contentView.findViewById<RecyclerView>(R.id.observable_scroll)
        // The listener list is a private field of the support RecyclerView, so reflection reads
        // it.
        val scrollListeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
        // At most one scroll listener per item means listeners from earlier builds were not left
        // behind.
        assertTrue((scrollListeners.get(buttons) as List<*>).size <= buttons.adapter!!.itemCount)
        assertFalse(ma.memberMenu.contentView.findViewById<View>(R.id.notif_indicator).isShown)
        // Away from the zones, where no address is found: the place stays unknown.
        record(id, "lat" to 48.0, "lng" to 2.0)
        // A real sleep lets the background place lookup finish before idling runs what it handed
        // back.
        Thread.sleep(300)
        idle()
        assertEquals("? ? ?", popupText(ma, R.id.location_text))
        // Hidden place and phone problems: the popup says so, the marker goes, the problem icon explains.
        record(id, "invisible" to true, "problems" to 2)
        assertEquals(ma.getString(R.string.word_invisible), popupText(ma, R.id.location_text))
        // The marker is kept but made invisible once the record says "invisible".
        assertFalse(googleMap(ma).markers.single { it.snippet == id }.isVisible)
        // Tapping the connection indicator opens a dialog whose message is the problems text
        // formatted with the member's name.
        ma.memberMenu.contentView.findViewById<View>(R.id.conn_type_indicator).performClick()
        assertEquals(ma.getString(R.string.problems_dialog_text, "Ann"), shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.toString())
        ShadowDialog.getLatestDialog().dismiss()

        val panel = ma.memberMenu.contentView.findViewById<View>(R.id.reveal_layout)
        val t = SystemClock.uptimeMillis()
        // A horizontal drag from x = 20 to 300 in 20 ms, 280 px, is a fling that must close the
        // popup.
        for ((dt, action, x) in listOf(Triple(0L, MotionEvent.ACTION_DOWN, 20f), Triple(10L, MotionEvent.ACTION_MOVE, 150f),
                Triple(20L, MotionEvent.ACTION_UP, 300f)))
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, 50f, 0))
        idle(100)
        assertFalse(ma.memberMenu.isShowing)
    }

    @Test
    fun memberPopupButtonsCallNavigateSendHomeWatchAndAreGated() {
        val ma = mainScreen()
        val push = UUID.randomUUID().toString()
        // silent, historyOn and pushId decide how the buttons below behave; android marks a member
        // on Android.
        val id = join("Ann", "lat" to 52.0, "lng" to 13.0, "phoneNumber" to "+15550100", "silent" to -1,
                "pushId" to push, "android" to true, "historyOn" to 0)
        barPhoto(ma, id).performClick()
        barPhoto(ma, id).performClick()
        // The longer idle lets the popup's delayed work finish before its buttons are looked up.
        idle(2500)
        // Matches pushes containing the member's push id anywhere in their JSON, and with data
        // type "t" equal to type.
        fun sent(type: Int) = OneSignal.postedNotifications.any { it.toString().contains(push) && it.optJSONObject("data")?.optInt("t") == type }

        popupButton(ma, R.string.call).performClick()
        // Without the permission, the first Call tap only requests CALL_PHONE.
        assertTrue(shadowOf(ma).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CALL_PHONE))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        popupButton(ma, R.string.call).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        assertEquals("tel:+15550100", shadowOf(app).nextStartedActivity.data.toString())
        assertTrue(sent(110))

        popupButton(ma, R.string.button_navigate).performClick()
        assertNotNull(shadowOf(app).nextStartedActivity)
        popupButton(ma, R.string.button_go_home).performClick()
        idle(100)
        // Go home posts the template push to the member's push id and confirms with a toast.
        assertTrue(OneSignal.postedNotifications.any { it.toString().contains(push) && it.optString("template_id") == "YOUR_TEMPLATE_ID" })
        assertEquals(ma.getString(R.string.go_home_sent), ShadowToast.getTextOfLatestToast())
        popupButton(ma, R.string.btn_tracking).performClick()
        idle(100)
        // Tracking posts a type 111 push and keeps the screen on while it runs.
        assertTrue(sent(111))
        assertTrue(ma.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        popupButton(ma, R.string.button_balance).performClick()
        // With historyOn 0 the history button only shows a toast naming the member.
        assertEquals(ma.getString(R.string.history_disabled, "Ann"), ShadowToast.getTextOfLatestToast())
        popupButton(ma, R.string.baby_monitor).performClick()
        idle()
        // This family has no paydata, so the baby monitor opens the premium teaser.
        assertNotNull(dialog<PremiumTeaserDialog>(ma))
    }

    @Test
    fun intentsSelectAMemberAskForWhatIsMissingAndTellARemovedMember() {
        mainScreen()
        val id = join("Ann", "lat" to 35.0, "lng" to 139.0)
        // A SHOW_MEMBER intent carrying an id opens the popup for that member and centres the
        // camera on its position.
        val ma = Screens.start<MainActivity>(Intent("com.norleren.gl.SHOW_MEMBER").setClass(app, MainActivity::class.java).putExtra("id", id))
        idle(500)
        assertTrue(ma.memberMenu.isShowing)
        assertEquals("Ann", popupText(ma, R.id.name_view))
        assertEquals(35.0, googleMap(ma).cameraPosition.target.latitude, 1e-9)

        // With "resolution" set, the screen asks for fine location, which this test never granted.
        val fixMe = Screens.start<MainActivity>(Intent(app, MainActivity::class.java).putExtra("resolution", true))
        assertTrue(shadowOf(fixMe).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // Removed from the family: the server stops letting this user read it.
        DatabaseManager.getInstance().denyAccess("families/" + app.familyKey)
        idle(100)
        // Told once, though the main screen was created three times.
        val alert = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()
                .single { shadowOf(it).message?.toString() == app.getString(R.string.you_are_deleted) }
        // Confirming the removal starts EditActivity with action "logout".
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val signOut = shadowOf(app).nextStartedActivity
        assertEquals(EditActivity::class.java.name, signOut.component!!.className)
        assertEquals("logout", signOut.getStringExtra("action"))
    }
}
