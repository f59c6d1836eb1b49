/*
 * Checks that GPS fixes reach the family: Phone.move advances a private clock, simulates a fix
 * through LocationManager, then runs the services so GPSControl can handle it. Assertions read the
 * fields back from users/<uid>, the per-family history and the Google map marker. The last test
 * sends Wi-Fi state broadcasts and checks that WatchService starts in the foreground.
 */
package com.norleren.gl.location

import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import com.google.android.gms.maps.GoogleMap
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.location.Phone.move
import com.norleren.gl.location.Phone.read
import gl.kid.alert.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

/** Tracking: fixes from the GPS reach GPSControl through the fused-location replacement and go out to the family. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @After
    fun leave() = Phone.leave()

    /**
     * Returns null when the field is absent, so a rejected first fix would fail the comparison
     * rather than throw.
     */
    private fun user(field: String) = (read("users/${Phone.uid}/$field") as Number?)?.toDouble()

    @Test
    fun aFixIsSharedRecordedAndShownOnTheMap() {
        Phone.join()
        // MainActivity starts before the fix so that its map can show the marker for it.
        val ma = Screens.start<MainActivity>(Intent(Phone.app, MainActivity::class.java))
        // The sticky level 80 is read when the fix is handled and stored with it as batteryLevel.
        Phone.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        move(48.8584, 2.2945)
        assertEquals(48.8584, user("lat"))
        assertEquals(2.2945, user("lng"))
        assertEquals(80.0, user("batteryLevel"))
        // single(): one fix leaves exactly one history entry under the family key and user id.
        val day = read("history/${Phone.key}/${Phone.uid}") as Map<*, *>
        assertEquals(48.8584, (day.values.single() as Map<*, *>)["lat"])
        var map: GoogleMap? = null
        ma.googleMapFragment!!.getMapAsync { map = it }
        // getMapAsync delivers its callback on the main looper; idling runs it so map is set.
        ShadowLooper.idleMainLooper()
        val marker = map!!.markers.single { it.snippet == Phone.uid }
        assertTrue(marker.isVisible)
        assertEquals(48.8584, marker.position.latitude, 1e-9)
    }

    @Test
    fun inaccurateAndImpossibleFixesAreNotShared() {
        Phone.join()
        move(40.0, -3.0)
        move(40.01, -3.0, acc = 400f)             // 1 km off, but 400 m inaccurate
        move(40.2, -3.0, seconds = 10)            // 22 km in 10 s
        // Neither the 400 m-inaccurate fix nor the 22 km-in-10-s jump replaced the first position.
        assertEquals(40.0, user("lat"))
        // 0.001° of latitude is about 111 m, about 1.85 m/s over 60 s, which is plausible and
        // accepted.
        move(40.001, -3.0)                        // 110 m in a minute
        assertEquals(40.001, user("lat"))
    }

    @Test
    fun wifiComingBackStartsTheLiveWatchInTheForeground() {
        Phone.join()
        // A disconnect first, then a reconnect, since it is Wi-Fi coming back that must start the
        // watch.
        for (connected in listOf(false, true)) {
            val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
            Phone.app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(state, 1, 0, true, connected)))
        }
        ShadowLooper.idleMainLooper()
        // peek leaves the intent queued, so the Phone.run below still starts the service and
        // records its controller.
        assertEquals(WatchService::class.java.name, shadowOf(Phone.app).peekNextStartedService()!!.component!!.className)
        Phone.run()
        // Phone.running throws unless Phone.run started WatchService as a kept service.
        val watch = shadowOf(Phone.running(WatchService::class.java))
        assertEquals(WatchService.controller.isRunning(), true)
        // The foreground notification is on the "GPS" channel, the one Phone.shown leaves out.
        assertEquals("GPS", watch.lastForegroundNotification.channelId)
        assertEquals(Phone.app.getString(R.string.btn_tracking), watch.lastForegroundNotification.extras.getCharSequence("android.text").toString())
    }
}
