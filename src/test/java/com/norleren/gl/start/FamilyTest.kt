/*
 * Robolectric tests of creating and joining a family from the family screen, on the default
 * database or a numbered one, and of what onUserSignedIn sets up afterwards. They build on
 * StartBase, which resets the shared static state before and after each test. inviteCode plays an
 * existing member whose invite dialog writes a code, then signs out so the same process can join
 * as a new user. assertEntered then checks the app's state, the records on the family's database
 * and the start of the main screen.
 */
package com.norleren.gl.start

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import com.norleren.gl.AuthActivity
import com.norleren.gl.FrontEnd.InviteCodeDialog
import com.norleren.gl.KGL
import com.norleren.gl.LinkHandler
import com.norleren.gl.MainActivity
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Family
import com.onesignal.OneSignal
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyTest : StartBase() {
    /**
     * One day in milliseconds (86,400,000), used to set paydata expiry a day ahead or behind.
     */
    private val day = 24 * 3600 * 1000L

    /** The family's member whose phone shows the invite dialog; returns the code it shows. */
    private fun inviteCode(key: String, db: Int = -1): String {
        // The member's phone works on the family's database, so the dialog writes its code there.
        DatabaseManager.selectDatabase(db)
        app.family = Family.getNewFamily(key, app)
        app.familyState = 0
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        InviteCodeDialog().show(host.fragmentManager, "invite")
        host.fragmentManager.executePendingTransactions()
        // Lets the dialog's database write finish before the code is read back.
        idle()
        host.finish()
        // This phone now plays the one that joins: signed out, on the default database.
        signedOut()
        // read selects database db only for this one read, since signedOut has already put the app
        // back on the default one.
        return read("families/$key/tempKey/code", db) as String
    }

    /** The user entered family [key] on database [db]: state, records, onUserSignedIn, the main screen. */
    private fun assertEntered(key: String, db: Int = -1) {
        // Entering a family ends by starting MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(0, app.familyState)
        assertEquals(key, app.familyKey)
        // Membership is a true flag under members2, keyed by user id, on the family's own
        // database.
        assertEquals(true, read("families/$key/members2/${app.userId}", db))
        assertEquals(key, read("users/${app.userId}/famKey", db))
        // The hls stamp must exist as a Long once the family is entered.
        assertTrue(read("families/$key/hls", db) is Long)
    }

    @Test
    fun aNewFamilyIsCreatedWithTheChosenRole() {
        val screen = familyScreen()
        // A wrong code of database 7 first: the family is still made on the default database.
        screen.join("7000001")
        screen.click(R.string.role_kid)
        screen.click(R.string.create_family)
        assertEntered(app.familyKey)
        // A push key on the default database is 20 characters; per newKey, a numbered database
        // would add its digit.
        assertEquals(20, app.familyKey.length)
        // Choosing the kid role stores role true in the user's record.
        assertEquals(true, read("users/${app.userId}/role"))
    }

    @Test
    fun theCodeAnotherMembersInviteDialogWroteJoinsItsFamily() {
        val key = newKey()
        val code = inviteCode(key)
        // A code made on the default database has six digits.
        assertEquals(6, code.length)
        val screen = familyScreen()
        // An unknown code of database 9 first: refused, and the 6-digit code is still read where it was made.
        screen.join("9000000")
        // The refused code leaves the user on the screen with an error on the code field.
        assertEquals(screen.getString(R.string.error_invite_code), screen.codeInput().error.toString())
        screen.join(code)
        assertEntered(key)
        // Joining without choosing a role leaves role false.
        assertFalse(app.user.role)
    }

    @Test
    fun aSevenDigitCodeNamesTheDatabaseOfItsFamily() {
        val key = newKey(2)
        val code = inviteCode(key, 2)
        assertEquals(7, code.length)
        // The first digit names the database: a key from newKey(2) gives a seven-digit code
        // starting with '2'.
        assertEquals('2', code[0])
        familyScreen().join(code)
        assertEntered(key, 2)
        // Nothing about the family was written on the default database.
        assertNull(read("families/$key/members2"))
    }

    @Test
    fun anInviteLinkLeadsThroughSignInToItsFamily() {
        val key = newKey(3)
        // The family key is the link's last path segment; it ends in 3, so the family lives on
        // database 3.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/invite/$key"))
        val handler = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(LinkHandler::class.java.name, handler.name)
        // Nobody signed in yet: the launcher's routing goes to sign-in while the link is read.
        assertEquals(AuthActivity::class.java.name, launch(link.setClassName(handler.packageName, handler.name)))
        // The link handler stores the key on the user before anyone signs in.
        assertEquals(key, app.user.famKey)
        val screen = familyScreen()
        assertEquals(View.VISIBLE, screen.view(R.string.join_invited_family).visibility)
        screen.click(R.string.join_invited_family)
        assertEntered(key, 3)
    }

    @Test
    fun onUserSignedInMakesTheLinkStampsHistoryAndFollowsZonesAndPaydata() {
        // A last known GPS fix is planted so that creating a family picks it up as the user's
        // location.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7; longitude = 37.6; time = 1000L }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        familyScreen().click(R.string.create_family)
        assertEquals(55.7, app.user.location!!.latitude, 0.0)
        val key = app.familyKey
        // The invite link is kept both in the default preferences and under the family's record.
        val link = PreferenceManager.getDefaultSharedPreferences(app).getString("inviteLink2", null)!!
        assertTrue(link, link.startsWith("https://links-"))
        assertEquals(link, read("families/$key/inviteLink2"))
        assertEquals(read("families/$key/hls"), UserData.historyLastUsed)
        assertEquals("false", OneSignal.tags["is_kid"])
        // The server's zones and its paydata after a verified purchase.
        write("families/$key/geofences/z1", mapOf("lat" to 1.0, "lng" to 2.0, "radius" to 150.0, "name" to "School"))
        // Geofences written on the server reach app.geozones while the app runs.
        assertEquals("School", app.geozones["z1"]!!.name)
        assertFalse(KGL.isPremium)
        // An expiry a day ahead turns premium on and sets the is_premium tag.
        write("families/$key/paydata/expire", System.currentTimeMillis() + day)
        assertTrue(KGL.isPremium)
        assertEquals("true", OneSignal.tags["is_premium"])
    }

    @Test
    fun storedLinkStampAndExpiredPaydataAreKeptAsTheServerHasThem() {
        val key = newKey()
        // Values already stored on the server must survive onUserSignedIn unchanged.
        write("families/$key/inviteLink2", "https://links-legacy.example/Abc")
        write("families/$key/hls", 1000L)
        // Expired a day ago, so the app must stay free.
        write("families/$key/paydata/expire", System.currentTimeMillis() - day)
        app.family = Family.getNewFamily(key, app)
        app.familyState = 0
        // Enters the family directly, without the family screen.
        app.onUserSignedIn()
        idle()
        assertEquals("https://links-legacy.example/Abc", PreferenceManager.getDefaultSharedPreferences(app).getString("inviteLink2", null))
        assertEquals(1000L, read("families/$key/hls"))
        assertEquals(1000L, UserData.historyLastUsed)
        assertFalse(KGL.isPremium)
        assertEquals("false", OneSignal.tags["is_premium"])
    }
}
