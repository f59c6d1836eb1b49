package com.norleren.gl.settings

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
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

/** The family screen (drawer's "Family"): the members, live; deleting one; adding one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MembersTest {
    private fun open() = Fam.open<MembersActivity>()

    @After
    fun noPaidFamilyLeftBehind() = KGL.setExpireTimeAndPersist(0L) // KGL's companion outlives this test's app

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
        Fam.waitFor("Ann's photo") {
            val photo = screen.window.decorView.findViewById<ImageView>(R.id.member_photo)?.drawable
            photo is BitmapDrawable && photo.bitmap.getPixel(photo.bitmap.width / 2, photo.bitmap.height / 2) == Color.RED
        }
        val bob = Fam.join(key, "Member Bob")
        Fam.waitFor("Bob joining") { names(screen) == listOf("Member Ann", "Member Bob") }
        db.child("families").child(key).child("members2").child(ann).removeValue()
        Fam.waitFor("Ann leaving") { names(screen) == listOf("Member Bob") }
        assertEquals(listOf(bob), Screens.app.family.ids.toList())
    }

    @Test
    fun parentDeletesAMemberAndTheRestKeepTheirPlaces() {
        val key = Fam.enter()
        val ids = listOf("Member Ann", "Member Bob", "Member Cid").map { Fam.join(key, it, prefix = it.substring(7, 8)) }
        val screen = open()
        Fam.waitFor("three rows") { names(screen).size == 3 }
        val row = Fam.find(screen.window.decorView, "Member Ann")!!.parent.parent as View
        row.findViewById<View>(R.id.delete_all).performClick()
        Fam.idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Fam.waitFor("Ann gone") { names(screen) == listOf("Member Bob", "Member Cid") }
        assertNull(Fam.read("families/$key/members2/${ids[0]}"))
        val family = Screens.app.family
        assertEquals(setOf(ids[1], ids[2]), family.ids.toSet())
        // each of the rest keeps the place it has in the family's list: family[i] has i
        assertEquals(listOf(1, 2), family.ids.map { family[it]!!.i })
    }

    @Test
    fun kidsCannotDeleteMembers() {
        val key = Fam.enter(kid = true)
        Fam.join(key, "Member Ann")
        val screen = open()
        Fam.waitFor("Ann's row") { names(screen) == listOf("Member Ann") }
        assertNull(Fam.find(screen.window.decorView, Screens.app.getString(R.string.button_delete_member)))
    }

    @Test
    fun addMemberOpensTheInviteOrPastTheFreeLimitTheUpgrade() {
        val key = Fam.enter()
        repeat(3) { Fam.join(key, "Member $it") }
        val screen = open()
        shadowOf(screen).clickMenuItem(R.id.add_member)
        Fam.idle()
        assertTrue(screen.fragmentManager.findFragmentByTag("") is UpgradePremiumDialog)
        // the server writes the family's paid expiry after it verified a purchase
        db.child("families").child(key).child("paydata").child("expire").setValue(System.currentTimeMillis() + 86_400_000L)
        Fam.idle()
        val again = open()
        shadowOf(again).clickMenuItem(R.id.add_member)
        Fam.idle()
        assertTrue(again.fragmentManager.findFragmentByTag("") is InviteCodeDialog)
    }
}
