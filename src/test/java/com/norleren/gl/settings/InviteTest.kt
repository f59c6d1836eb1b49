/*
 * Tests the invite dialog reached through the members screen's add item, and the launcher shortcut
 * kept for each member. openInvite opens the screen, clicks the menu item and fetches the dialog.
 * codeIn returns the six-digit code once the dialog shows it, so waitFor can poll until it
 * appears. The first test checks both database links for the code, the share text with the stored
 * invite link, and that reopening shows the same code. The second test follows one member's
 * shortcut as the member is learned of, renamed and removed.
 */
package com.norleren.gl.settings

import android.content.Intent
import android.content.pm.ShortcutManager
import android.widget.TextView
import com.norleren.gl.FrontEnd.InviteCodeDialog
import com.norleren.gl.*
import gl.kid.alert.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Inviting a member (the family screen's "+"), and the launcher shortcut each member gets. */
@RunWith(RobolectricTestRunner::class)
class InviteTest {
    private val app get() = Screens.app

    private fun openInvite(): InviteCodeDialog {
        val screen = Fam.open<MembersActivity>()
        shadowOf(screen).clickMenuItem(R.id.add_member)
        Fam.idle()
        // The dialog is added with an empty tag, so that tag is how it is found.
        return screen.fragmentManager.findFragmentByTag("") as InviteCodeDialog
    }

    private fun codeIn(dialog: InviteCodeDialog) =
            (Fam.first(dialog.view) { it is TextView && it.text.matches(Regex("\\d{6}")) } as TextView?)?.text?.toString()

    @Test
    fun inviteMakesACodeTheJoiningPhoneFindsAndSharesItWithTheLink() {
        val key = Fam.enter()
        val dialog = openInvite()
        Fam.waitFor("a code") { codeIn(dialog) != null }
        val code = codeIn(dialog)!!
        // The code is stored both ways: temp/<code> gives the family key, and the family holds the
        // code under tempKey.
        assertEquals(key, Fam.read("temp/$code"))
        assertEquals(code, Fam.read("families/$key/tempKey/code"))
        Fam.click(dialog.view, app.getString(R.string.share_code))
        val chooser = shadowOf(app).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The default preferences key "inviteLink2" holds the link that the share text embeds.
        val link = android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("inviteLink2", null)!!
        assertEquals(app.getString(R.string.link_explanation, link, code), text)
        assertTrue(link, link.startsWith("https://"))
        // the next invite shows the same code while it is kept
        val again = openInvite()
        Fam.waitFor("the code again") { codeIn(again) != null }
        assertEquals(code, codeIn(again))
    }

    @Test
    fun eachMemberHasALauncherShortcutWhileInTheFamily() {
        val key = Fam.enter()
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        val kid = Fam.join(key, "Kid Lee")
        // The label joins the short and long labels, for example "Kid/Kid Lee". It is null while
        // no shortcut with the member's id exists.
        fun label() = shortcuts.dynamicShortcuts.firstOrNull { it.id == kid }?.let { it.shortLabel.toString() + "/" + it.longLabel }
        app.startGeofenceSync() // the app (re)starting learns of the member: only its id so far
        Fam.waitFor("Kid's shortcut") { label() != null }
        // The shortcut opens MainActivity with the member id in the "id" extra.
        val open = shortcuts.dynamicShortcuts.first { it.id == kid }.intent!!
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(kid, open.getStringExtra("id"))
        Fam.open<MembersActivity>() // the member's record arrives
        Fam.waitFor("Kid's name") { label() == "Kid/Kid Lee" }
        Fam.db.child("users/$kid/name").setValue("Kim Lee")
        Fam.waitFor("the new name") { label() == "Kim/Kim Lee" }
        // Removing the membership key, with the user record left in place, is enough to remove the
        // shortcut.
        Fam.db.child("families/$key/members2/$kid").removeValue()
        Fam.waitFor("the shortcut gone") { label() == null }
    }
}
