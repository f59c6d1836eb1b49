/*
 * Tests a member's history on the map and when this phone records its own fixes. The first test
 * writes Bob's fixes under history/<family key>/<member id>/<time in ms>, opens the main screen
 * with Bob selected, and picks yesterday through the History menu item. It then checks the "hp"
 * markers, the route lines and the time toast. The second test feeds fixes to
 * GPSControl.processLocation, each ten minutes later than the last, and checks whether an entry
 * appears under this user's id at that time.
 */
package com.norleren.gl.zones

import android.app.DatePickerDialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.text.format.DateUtils
import android.widget.CompoundButton
import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.EditActivity
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.PointsDrawable
import com.norleren.gl.location.GPSControl
import gl.kid.alert.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.GregorianCalendar

/** History: a member's recorded day on the map, picked in the date picker; recording follows the setting. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @After
    fun leave() {
        Screens.app.familyState = -2
    }

    @Test
    fun pickADayToSeeTheMembersRoute() {
        val f = TestFamily()
        val today = Calendar.getInstance()
        // Builds midnight yesterday; Calendar is lenient by default, so on the 1st the day 0 rolls
        // back to the last day of the previous month.
        val yesterday = GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) - 1)
        val day = yesterday.timeInMillis
        // One minute in ms; the fixes below fall at 10:00, 10:05 and 10:30 yesterday, and 1500
        // minutes (25 h) after midnight yesterday, which is 01:00 today.
        val min = 60000L
        // Bob's phone recorded these fixes: three yesterday, one today.
        val fixes = listOf(day + 600 * min to LatLng(55.700, 37.500), day + 605 * min to LatLng(55.701, 37.501),
                day + 630 * min to LatLng(55.750, 37.600), day + 1500 * min to LatLng(55.8, 37.7))
        // Each fix is keyed by its time in ms as a string, with its latitude, longitude and
        // accuracy as values.
        for ((t, p) in fixes) f.db.child("history").child(f.key).child(f.mid).child(t.toString())
                .setValue(mapOf("lat" to p.latitude, "lng" to p.longitude, "acc" to 10.0))
        // A notification about Bob opens the main screen with him selected.
        val ma = f.main(Intent(f.app, MainActivity::class.java).putExtra("id", f.mid))
        val map = f.map(ma)
        idle()
        val menu = RoboMenu(ma)
        ma.onCreateOptionsMenu(menu)
        ma.onPrepareOptionsMenu(menu)
        // `single` fails if the menu has no History item or more than one.
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == "History" }
        assertTrue(item.isVisible)
        ma.onOptionsItemSelected(item)
        idle()
        val picker = (ma.fragmentManager.findFragmentByTag("history_day") as DialogFragment).dialog as DatePickerDialog
        // The picker spans 31 days: (maxDate − minDate) / 86,400,000 ms per day = 31.
        assertEquals(31, (picker.datePicker.maxDate - picker.datePicker.minDate) / 86400000L)
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val points = map.markers.filter { it.snippet == "hp" }
        // Only yesterday's three fixes become markers, in time order; the fix at 01:00 today is
        // left out.
        assertEquals(fixes.take(3).map { it.second }, points.map { it.position })
        // The route joins them; the long gap is dashed.
        assertEquals(listOf(false, true), map.polylines.map { it.pattern != null })
        assertTrue(views(ma.window.decorView).any { it.background is PointsDrawable })
        map.clickMarker(points[1])
        // Tapping a point shows its fix time as a toast with the time and date.
        assertEquals(DateUtils.formatDateTime(ma, fixes[1].first, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE),
                ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordingFollowsTheSettingAndTheFreeWeek() {
        val f = TestFamily()
        val gps = Robolectric.buildService(GPSControl::class.java).create().get()
        var t = System.currentTimeMillis()
        // Each call moves t on by 600,000 ms (10 minutes), so every fix gets its own key, then
        // reports whether the server holds an entry under this user's uid at that time.
        fun recorded(): Boolean {
            t += 600000L
            gps.processLocation(Location("gps").apply { latitude = 55.7; longitude = 37.5; accuracy = 10f; time = t }, true)
            idle()
            return Screens.snapshot(f.db.child("history").child(f.key).child(f.uid).child(t.toString()))?.value != null
        }
        assertTrue(recorded())
        // Switched on 8 days ago (the family's hls stamp) and no premium: not recorded any more.
        f.family.child("hls").setValue(System.currentTimeMillis() - 8 * 86400000L)
        idle()
        assertFalse(recorded())
        // Premium lifts the week limit, so recording resumes.
        f.premium()
        assertTrue(recorded())
        // The user switches history off in the settings.
        val settings = Screens.start<EditActivity>(Intent(f.app, EditActivity::class.java))
        val switch = settings.findViewById<CompoundButton>(R.id.history_switch)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(recorded())
    }
}
