/*
 * Checks the fix-me notification raised when something tracking needs goes missing, and the system
 * broadcasts the app follows. The first test grants every other requirement, so network location
 * alone switches notification 61893 on and off. Each change to the provider is followed by
 * Phone.run, so the services that check the requirements react before the assertions.
 */
package com.norleren.gl.location

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import com.norleren.gl.MainActivity
import com.norleren.gl.backend.UserData
import com.norleren.gl.location.Phone.read
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the app needs to track (Requirement), the fix-me notification, and the system broadcasts it follows. */
@RunWith(RobolectricTestRunner::class)
class RequirementsTest {
    @After
    fun leave() = Phone.leave()

    @Test
    fun losingLocationRaisesTheFixMeNotificationWhichLeadsToTheFix() {
        val app = Phone.app
        // Storage, audio, always-on Wi-Fi scanning and battery-optimisation exemption are all
        // granted, so only network location decides whether the notification appears.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(WifiManager::class.java)).setIsScanAlwaysAvailable(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Toggles network location, then runs the looper and the started services so the app can
        // react to it.
        val network = { on: Boolean -> shadowOf(Phone.lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on); Phone.run() }
        // Joining with location off means the requirement is unmet from the start.
        Phone.join(locationOn = false)
        // The main screen went to the background; then location came (all is there), went and came back.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().pause().stop()
        network(true)
        // With every requirement met, the fix-me notification is absent.
        assertNull(Phone.nm.getNotification(61893))
        network(false)
        val fixMe = Phone.nm.getNotification(61893)!!
        assertEquals("FIX_ME", fixMe.channelId)
        // Tapping it must open MainActivity with the "resolution" extra set to true.
        fixMe.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("resolution", false))
        network(true)
        // Restoring location must remove the notification again.
        assertNull(Phone.nm.getNotification(61893))
    }

    @Test
    fun ringerModeAndBootAreFollowed() {
        Phone.join()
        val audio = Phone.app.getSystemService(AudioManager::class.java)!!
        // Vibrate mode is expected to reach the user's record as silent = -1.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        Phone.app.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))
        Phone.run()
        assertEquals(-1, (read("users/${Phone.uid}/silent") as Number).toInt())
        // A zone is set by hand so the boot broadcast has something to clear.
        UserData.currentZone = "Home"
        Phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Phone.run()
        assertEquals("", UserData.currentZone)
    }
}
