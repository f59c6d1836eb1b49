/*
 * Robolectric tests for the members screen, with native graphics so that bitmaps hold real pixels.
 * Members are added by Fam.join, which writes their user record and membership as a server would,
 * and the screen is polled with Fam.waitFor until rows match. The tests cover live joining and
 * leaving with photos from storage, the animated arrow that expands a row's zones, and a parent
 * deleting a member while the others keep their positions. They also cover kids seeing no delete
 * button, and the add item opening either the upgrade dialog or the invite. After each test, the
 * paid expiry is reset to 0.
 */
package com.norleren.gl.settings

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norleren.gl.FrontEnd.InviteCodeDialog
import com.norleren.gl.FrontEnd.UpgradePremiumDialog
import com.norleren.gl.*
import com.norleren.gl.settings.Fam.db
import gl.kid.alert.R
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The family screen (drawer's "Family"): the members, live; deleting one; adding one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MembersTest {
    private fun open() = Fam.open<MembersActivity>()

    /**
     * Without this reset, the paid expiry written in the upgrade test could carry into later
     * tests.
     */
    @After
    fun noPaidFamilyLeftBehind() = KGL.setExpireTimeAndPersist(0L) // KGL's companion outlives this test's app

    /**
     * Every join here uses names starting "Member ", so those texts are the rows. Sorting makes
     * arrival order irrelevant.
     */
    private fun names(screen: MembersActivity): List<String> = Screens.texts(screen).filter { it.startsWith("Member ") }.sorted()

    @Test
    fun listFollowsMembersJoiningAndLeavingWithTheirPhotos() {
        val key = Fam.enter()
        val ann = Fam.join(key, "Member Ann")
        Fam.uploadPhoto(key, ann, Color.RED)
        val screen = open()
        Fam.waitFor("Ann's row") { names(screen) == listOf("Member Ann") }
        // the row shows inside the list when the screen opens
        assertTrue((Fam.find(screen.window.decorView, "Member Ann")!!.parent.parent as View).top >= 0)
        // The wait ends when the drawable is a bitmap whose middle pixel is the uploaded red. That
        // means the stored photo has replaced whatever was shown first.
        Fam.waitFor("Ann's photo") {
            val photo = screen.window.decorView.findViewById<ImageView>(R.id.member_photo)?.drawable
            photo is BitmapDrawable && photo.bitmap.getPixel(photo.bitmap.width / 2, photo.bitmap.height / 2) == Color.RED
        }
        val bob = Fam.join(key, "Member Bob")
        Fam.waitFor("Bob joining") { names(screen) == listOf("Member Ann", "Member Bob") }
        db.child("families").child(key).child("members2").child(ann).removeValue()
        Fam.waitFor("Ann leaving") { names(screen) == listOf("Member Bob") }
        // The app's family model follows the database too, not just the list on screen.
        assertEquals(listOf(bob), Screens.app.family.ids.toList())
    }

    @Test
    fun theArrowShowsAndHidesTheRowsWholeZoneList() {
        val key = Fam.enter()
        // The zone name is "School " repeated 40 times, 280 characters, so its text must wrap over
        // several lines.
        db.child("families/$key/geofences/z1").setValue(mapOf("lat" to 1.0, "lng" to 2.0, "radius" to 150.0, "name" to "School ".repeat(40)))
        Fam.join(key, "Member Ann")
        val screen = open()
        Fam.waitFor("Ann's row") { names(screen) == listOf("Member Ann") }
        // The zone list is found by its numeric view id, and the arrow is the third child of the
        // same parent.
        val zones = screen.window.decorView.findViewById<LinearLayout>(105)
        val arrow = (zones.parent as ViewGroup).getChildAt(2)
        // The three clicks open, close and open again. Idling for 2 seconds lets each animation
        // end before the height is read.
        for (shown in listOf(true, false, true)) {
            arrow.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(shown, zones.height > 0)
        }
        // the long zone name wraps, and the open row shows all its lines
        val zone = zones.getChildAt(1) as TextView
        assertTrue(zone.height >= zone.lineCount * zone.lineHeight)
        // Reads ValueAnimator's private listener list from the animator held in the arrow's tag.
        // Exactly one listener after three toggles means clicks do not pile up listeners.
        val updates = ValueAnimator::class.java.getDeclaredField("mUpdateListeners").apply { isAccessible = true }
        assertEquals(1, (updates.get(arrow.tag) as List<*>).size)
    }

    @Test
    fun parentDeletesAMemberAndTheRestKeepTheirPlaces() {
        val key = Fam.enter()
        // The prefix is the name's first letter, since substring(7, 8) of "Member Ann" is "A". The
        // ids therefore sort in joining order.
        val ids = listOf("Member Ann", "Member Bob", "Member Cid").map { Fam.join(key, it, prefix = it.substring(7, 8)) }
        val screen = open()
        Fam.waitFor("three rows") { names(screen).size == 3 }
        val row = Fam.find(screen.window.decorView, "Member Ann")!!.parent.parent as View
        row.findViewById<View>(R.id.delete_all).performClick()
        Fam.idle()
        // Deleting asks for confirmation first, and only the positive button goes ahead.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Fam.waitFor("Ann gone") { names(screen) == listOf("Member Bob", "Member Cid") }
        assertNull(Fam.read("families/$key/members2/${ids[0]}"))
        val family = Screens.app.family
        assertEquals(setOf(ids[1], ids[2]), family.ids.toSet())
        // each of the rest keeps the place it has in the family's list: family[i] has i
        assertEquals(listOf(1, 2), family.ids.map { family[it]!!.position })
    }

    @Test
    fun kidsCannotDeleteMembers() {
        val key = Fam.enter(kid = true)
        Fam.join(key, "Member Ann")
        val screen = open()
        Fam.waitFor("Ann's row") { names(screen) == listOf("Member Ann") }
        // A kid's rows contain no view with the delete text at all.
        assertNull(Fam.find(screen.window.decorView, Screens.app.getString(R.string.button_delete_member)))
    }

    @Test
    fun addMemberOpensTheInviteOrPastTheFreeLimitTheUpgrade() {
        val key = Fam.enter()
        repeat(3) { Fam.join(key, "Member $it") }
        val screen = open()
        shadowOf(screen).clickMenuItem(R.id.add_member)
        Fam.idle()
        // With three members joined and no paid expiry, the add item opens the upgrade dialog
        // instead of the invite.
        assertTrue(screen.fragmentManager.findFragmentByTag("") is UpgradePremiumDialog)
        // the server writes the family's paid expiry after it verified a purchase
        db.child("families").child(key).child("paydata").child("expire").setValue(System.currentTimeMillis() + 86_400_000L)
        Fam.idle()
        // The check is repeated on a newly opened screen after the expiry has reached the app.
        val again = open()
        shadowOf(again).clickMenuItem(R.id.add_member)
        Fam.idle()
        assertTrue(again.fragmentManager.findFragmentByTag("") is InviteCodeDialog)
    }
}
