/*
 * Robolectric tests of the web-sessions screen, QRActivity, driven through the database. Each test
 * calls Fam.enter for a family key, seeds or changes records under families/<key>/web through
 * Fam.db, and waits on the main looper until the screen matches. They check that session rows
 * follow changes and deletes, and that a stopped-and-restarted screen keeps one header. They also
 * check that its adapter stops following once the screen is destroyed, and that a typed pairing
 * code is checked before being written under web/<code>.
 */
package com.norleren.gl.settings

import android.widget.EditText
import com.norleren.gl.*
import gl.kid.alert.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Web version (drawer's web row): the family's web sessions, live, and pairing a new one. */
@RunWith(RobolectricTestRunner::class)
class WebSessionsTest {
    private fun open() = Fam.open<QRActivity>()

    /**
     * Session rows are picked out by their "IP: " prefix, so other texts such as the session's
     * name are not counted.
     */
    private fun rows(screen: QRActivity) = Screens.texts(screen).filter { it.startsWith("IP: ") }

    @Test
    fun showsTheFamilysWebSessionsLive() {
        val key = Fam.enter()
        Fam.db.child("families/$key/web/s1").setValue(mapOf("name" to "Firefox", "country" to "DE", "city" to "Berlin",
                "region" to "BE", "ip" to "ip-1", "form_factor" to "Desktop", "lastActive" to System.currentTimeMillis()))
        val screen = open()
        Fam.waitFor("the session") { rows(screen).size == 1 }
        // Traced: ip "ip-1", country "DE" shown as Germany, then region BE and city Berlin. The
        // "Last active" part depends on the clock, so only the prefix is checked, and the row
        // itself is the failure message.
        assertTrue(rows(screen)[0], rows(screen)[0].startsWith("IP: ip-1\nGermany, BE, Berlin\nLast active "))
        assertTrue(Screens.texts(screen).contains("Firefox"))
        // Changing one child of the session must redraw its row while the screen stays open.
        Fam.db.child("families/$key/web/s1/name").setValue("Safari")
        Fam.waitFor("the new name") { Screens.texts(screen).contains("Safari") }
        // The delete button removes the session on the server too, as the read below confirms.
        Fam.click(screen, Screens.app.getString(R.string.button_delete_member))
        Fam.waitFor("the session gone") { rows(screen).isEmpty() }
        assertNull(Fam.read("families/$key/web/s1"))
    }

    @Test
    fun comingBackKeepsOneListAndLeavingStopsFollowing() {
        val key = Fam.enter()
        val screen = Robolectric.buildActivity(QRActivity::class.java).setup()
        // After a full stop and restart, the header count below must still be one, so coming back
        // must not add a second header.
        screen.pause().stop().restart().start().resume()
        Fam.idle()
        val list = screen.get().fragmentManager.findFragmentById(R.id.web_sessions) as WebSessionsFragment
        assertEquals(1, list.listView.headerViewsCount)
        // The adapter is kept before destroy so it can still be checked after the screen is gone.
        val adapter = list.listAdapter
        screen.pause().stop().destroy()
        Fam.db.child("families/$key/web/s1").setValue(mapOf("name" to "Firefox", "lastActive" to 1L))
        Fam.idle()
        // A session written after destroy must not reach the adapter, showing the listener was
        // removed.
        assertEquals(0, adapter.count)
    }

    @Test
    fun pairingATypedCodeLinksTheSessionToTheFamily() {
        val key = Fam.enter()
        val screen = open()
        val code = Fam.first(screen.window.decorView) { it is EditText } as EditText
        // A code with a space and "!" is refused with an error on the field, before anything is
        // written.
        code.setText("bad code!")
        Fam.click(screen, Screens.app.getString(R.string.web_code_add))
        assertNotNull(code.error)
        code.setText("abc-123")
        Fam.click(screen, Screens.app.getString(R.string.web_code_add))
        // The accepted code becomes the key under web/, holding the family key and this user's id.
        assertEquals(mapOf("famKey" to key, "uid" to Screens.app.userId), Fam.read("web/abc-123"))
        Fam.waitFor("the new session's row") { rows(screen).size == 1 }
    }
}
