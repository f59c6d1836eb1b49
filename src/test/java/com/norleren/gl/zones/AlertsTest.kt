/*
 * Checks that a member's zone switch in the members list stops the alert for that zone only. It
 * builds a family with two zones and waits for the switch tagged with the zone key "-a". It
 * unchecks that switch, then sends this phone two pushes at its own push id, as if Bob entered
 * Home and then School. It keeps only notification texts that were not shown before, and expects
 * exactly one, naming School.
 */
package com.norleren.gl.zones

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.CompoundButton
import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.MembersActivity
import com.norleren.gl.Screens
import com.norleren.gl.model.Geozone
import com.onesignal.OneSignal
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Per-member zone alerts: the switches in the members list mute that member's enter/leave alerts for that zone. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @After
    fun leave() {
        // Sets the shared app's familyState back to -2 after each test; the next TestFamily sets
        // it to 0 again.
        Screens.app.familyState = -2
    }

    @Test
    fun aMembersZoneSwitchMutesThatZone() {
        val f = TestFamily(zones = mapOf("-a" to Geozone("Home", LatLng(55.70, 37.50), 150.0),
                "-b" to Geozone("School", LatLng(55.71, 37.52), 200.0)))
        val screen = Screens.start<MembersActivity>(Intent(f.app, MembersActivity::class.java))
        var box: CompoundButton? = null
        // The switches can appear only after later main-looper work, so this tries up to 51 times,
        // idling between tries; if the switch never appears, box stays null and the `!!` below
        // fails the test.
        for (i in 0..50) {
            box = views(screen.window.decorView).firstOrNull { it is CompoundButton && it.tag == "-a" } as CompoundButton?
            if (box != null) break
            idle()
        }
        // The switch starts checked, so alerts for that zone start on.
        assertTrue(box!!.isChecked)
        box.performClick()
        assertFalse(box.isChecked)

        var own: String? = null
        // The callback gets this phone's own push id, and the idle lets it run; the pushes below
        // are addressed to that id, so they come back to this phone.
        OneSignal.idsAvailable { id, _ -> own = id }
        idle()
        val nm = shadowOf(f.app.getSystemService(NotificationManager::class.java))
        // Each notification is read back as its text; subtracting `before` leaves only the new
        // alerts, but a new text equal to an old one would be dropped too.
        fun alerts() = nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        val before = alerts()
        // Bob's phone tells the family he entered Home, then School.
        for (zone in listOf("Home", "School")) {
            // The payload names Bob by his member id, with t 1 and the zone name in v, as the
            // existing comment describes.
            OneSignal.postNotification(JSONObject().put("include_player_ids", JSONArray().put(own))
                    .put("data", JSONObject().put("id", f.mid).put("t", 1).put("v", zone).put("ts", System.currentTimeMillis())), null)
            idle()
        }
        val shown = alerts() - before
        // Home was muted and School was not, so two pushes should give exactly one alert.
        assertEquals(1, shown.size)
        assertTrue(shown[0], shown[0].contains("School"))
    }
}
