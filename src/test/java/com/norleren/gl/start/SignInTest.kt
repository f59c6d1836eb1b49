/*
 * Robolectric tests of the sign-in screen, reached from the launcher, covering anonymous, Google
 * and Facebook sign-in and a failed attempt. signInWith, from the shared start helpers, clicks a
 * provider button, runs the screen it asks for and hands that screen's result back. After each
 * sign-in the tests check where the app goes next and what the user carries over from a stored
 * users/<uid> record.
 */
package com.norleren.gl.start

import android.app.Activity
import android.content.Intent
import android.view.View
import com.facebook.FacebookActivity
import com.google.firebase.auth.FirebaseAuth
import com.norleren.gl.AuthActivity
import com.norleren.gl.FamilyActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.UserData
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest : StartBase() {
    private fun signInScreen(): AuthActivity {
        Screens.start<Activity>(launcher())
        return Screens.next()!!
    }

    @Test
    fun anonymousNewUserGoesToTheFamilyScreenWithHistoryOff() {
        // History recording starts on; an anonymous new user must have it switched off.
        assertTrue(UserData.recordHistory)
        val family = familyScreen()
        assertEquals(FamilyActivity::class.java, family.javaClass)
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, app.user.id)
        assertEquals(-1, app.familyState)
        assertFalse(UserData.recordHistory)
    }

    @Test
    fun googleAndFacebookReadAReturningUsersRecordFirst() {
        // An account made earlier on this install, signed out since.
        val uid = FirebaseAuth.getInstance().signInAnonymously().result!!.user.uid
        FirebaseAuth.getInstance().signOut()
        // Google: no record stored, so nothing is restored.
        signInScreen().signInWith(R.string.label_sign_in_google)
        assertEquals(FamilyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(uid, app.user.id)
        // No users/<uid> record exists yet, so no family key is restored.
        assertNull(app.user.famKey)
        // Facebook: the record at users/<uid> brings back the family and the role.
        val key = newKey()
        // The record the Facebook sign-in reads back for this uid.
        write("users/$uid", mapOf("id" to uid, "name" to "Ann", "famKey" to key, "role" to true))
        FirebaseAuth.getInstance().signOut()
        Screens.start<AuthActivity>(Intent(app, AuthActivity::class.java)).signInWith(R.string.label_sign_in_facebook)
        assertEquals(FamilyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(key, app.user.famKey)
        assertTrue(app.user.role)
        // A returning user's record turns history recording back on.
        assertTrue(UserData.recordHistory)
    }

    @Test
    fun aFailedSignInHidesTheSpinnerAndShowsTheError() {
        val screen = signInScreen()
        // The Facebook screen hands back an unusable token; Firebase refuses it.
        screen.signInWith(R.string.label_sign_in_facebook, Intent().putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, ""))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.avi).visibility)
        assertEquals("The supplied auth credential is malformed.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // The failure leaves the app in the signed-out state -2 and keeps the screen open.
        assertEquals(-2, app.familyState)
    }
}
