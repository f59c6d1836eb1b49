package com.norleren.gl.location

import com.norleren.gl.backend.UserData
import com.norleren.gl.location.Phone.move
import com.norleren.gl.location.Phone.read
import com.onesignal.OneSignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Geofences: entering or leaving one of the family's zones sets UserData.currentZone, which tells the family. */
@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    @After
    fun leave() = Phone.leave()

    @Test
    fun enteringAndLeavingAZoneTellTheFamily() {
        val bob = Phone.join(Phone.parent(), "z1" to Phone.zone("Home", 51.5007, -0.1246))
        val mark = OneSignal.postedNotifications.size
        move(51.5008, -0.1246)
        val entered = Phone.sent(mark, bob.pushId).single()
        assertEquals(1 to "Home", entered.getJSONObject("data").run { getInt("t") to getString("v") })
        assertEquals("Ann Lee entered the Home", entered.getJSONObject("contents").getString("en"))
        val log = read("enlv/${Phone.key}") as Map<*, *>
        assertEquals(listOf("entered://Home"), log.values.map { (it as Map<*, *>)["message"] })
        // 1.1 km away: a fused fix that points out of the zone waits for the scheduled follow-up.
        move(51.5107, -0.1246)
        assertEquals(1, Phone.sent(mark, bob.pushId).size)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        Phone.run()
        val left = Phone.sent(mark, bob.pushId).last().getJSONObject("data")
        assertEquals(-1 to "Home", left.getInt("t") to left.getString("v"))
        assertEquals("", UserData.currentZone)
    }

    @Test
    fun theNearestZoneWinsAndAFixReachingIntoTheCurrentOneKeepsIt() {
        val bob = Phone.join(Phone.parent(), "a" to Phone.zone("Park", 41.9000, 12.4900, 300.0),
                "b" to Phone.zone("School", 41.9030, 12.4900, 300.0))
        val mark = OneSignal.postedNotifications.size
        move(41.9024, 12.4900)                    // in both: 270 m from Park, 67 m from School
        move(41.9012, 12.4900, acc = 15f)          // nearer Park now, still within School
        assertEquals(listOf("School"), Phone.sent(mark, bob.pushId).map { it.getJSONObject("data").getString("v") })
        assertEquals("School", UserData.currentZone)
    }
}
