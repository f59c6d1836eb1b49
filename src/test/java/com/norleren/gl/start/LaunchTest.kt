/*
 * Robolectric tests of app start and launcher routing. With a German SIM, the launcher first
 * routes to ConsentActivity, whose choices are stored in UserData and applied to Firebase
 * Analytics and Crash, as their log messages show. A restart applies them again. With a US SIM, no
 * consent is owed: the launcher routes by familyState, which restart derives from the signed-in
 * user and any family stored earlier.
 */
package com.norleren.gl.start

import android.app.Activity
import android.app.NotificationManager
import android.view.View
import android.support.v7.widget.AppCompatCheckBox
import android.telephony.TelephonyManager
import com.google.firebase.auth.FirebaseAuth
import com.norleren.gl.AnyReceiver
import com.norleren.gl.AuthActivity
import com.norleren.gl.ConsentActivity
import com.norleren.gl.FamilyActivity
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.SplashScreen
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Family
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LaunchTest : StartBase() {
    /**
     * The newest message logged under the tag, or null if none was logged.
     */
    private fun lastLog(tag: String) = ShadowLog.getLogsForTag(tag).lastOrNull()?.msg

    @Test
    fun consentComesFirstAndItsChoicesAreStoredAndApplied() {
        // A German SIM, with which the launcher first asks for consent.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        Screens.start<Activity>(launcher())
        val consent = Screens.next<ConsentActivity>()!!
        consent.findViewById<View>(R.id.privacy_policy).performClick()
        // The privacy policy row opens its page as a link.
        assertEquals("https://legal.example/privacy_policy.html", shadowOf(app).nextStartedActivity.dataString)
        // Only analytics is unchecked; crash reporting stays on.
        consent.findViewById<AppCompatCheckBox>(R.id.analytics).isChecked = false
        consent.click(R.string.label_agree)
        assertFalse(UserData.analyticsEnabled)
        assertTrue(UserData.crashReportingEnabled)
        assertEquals("collection disabled", lastLog("FirebaseAnalytics"))
        assertEquals("collection enabled", lastLog("FirebaseCrash"))
        // Back at the launcher, consent is no longer owed.
        assertEquals(SplashScreen::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Once consent is stored, the launcher goes straight to sign-in.
        assertEquals(AuthActivity::class.java.name, launch())
        // Every start applies the stored choices again.
        ShadowLog.clear()
        // restart runs a new KGL's onCreate on the same storage, which must re-apply the stored
        // choices.
        restart()
        assertEquals("collection disabled", lastLog("FirebaseAnalytics"))
        assertEquals("collection enabled", lastLog("FirebaseCrash"))
    }

    @Test
    fun startRestoresTheSignedInUsersFamilyAndTheLauncherRoutesByIt() {
        // A phone in the United States owes no consent.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        // Notification channels and AnyReceiver are already set up by the application's own start.
        assertTrue(app.getSystemService(NotificationManager::class.java).notificationChannels.isNotEmpty())
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is AnyReceiver })
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        // Signed in, no family stored: the family screen.
        assertEquals(-1, restart().familyState)
        assertEquals(FamilyActivity::class.java.name, launch())
        // A family of database 4 stored by an earlier session: restored, signed in there, the main screen.
        val key = newKey(4)
        // Stores the key as an earlier session would; the restart below restores from it.
        Family.getNewFamily(key, app)
        val kgl = restart()
        assertEquals(0, kgl.familyState)
        assertEquals(key, kgl.family.key)
        assertEquals(key, kgl.user.famKey)
        assertTrue(read("families/$key/hls", 4) is Long)
        // The stamp is written only on database 4, not on the default one.
        assertEquals(null, read("families/$key/hls"))
        assertEquals(MainActivity::class.java.name, launch())
    }
}
