/*
 * Robolectric tests for the privacy manager's delete buttons and its statistics switches.
 * control() finds a row by its label text and returns the first child of the row's second child,
 * which is the row's button or checkbox. toastAfter runs one action and returns the toast it
 * produces, so each deletion's outcome is read from its toast. The first test seeds a history
 * point, the user's own photo, and a chat photo referenced by a message, then checks that each is
 * gone from the database or from storage. The second test turns both switches off and checks the
 * labels, UserData and the analytics and crash logs.
 */
package com.norleren.gl.settings

import android.graphics.Color
import android.view.*
import android.widget.*
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.*
import com.norleren.gl.backend.UserData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

/** The privacy manager (settings, parents): deleting one's traces, and the statistics switches. */
@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    private fun open() = Fam.open<PrivacyActivity>()

    /** The control (button or box) of the row whose label reads [label]. */
    private fun control(screen: PrivacyActivity, label: String) =
            ((Fam.find(screen.window.decorView, label)!!.parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0)

    private fun storage(key: String, name: String) =
            FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com").child(key).child(name)

    private fun toastAfter(what: String, action: () -> Unit): String {
        // Clearing earlier toasts keeps the wait from being satisfied by a previous step's toast.
        ShadowToast.reset()
        action()
        Fam.waitFor(what) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun deletesHistoryOwnPhotoAndChatPhotos() {
        val key = Fam.enter()
        val uid = Screens.app.userId
        Fam.db.child("history/$key/$uid/p1").setValue(mapOf("lat" to 1.0, "lng" to 2.0))
        Fam.uploadPhoto(key, uid, Color.BLUE)
        Fam.uploadPhoto(key, "chat1", Color.GREEN)
        // This is the only message naming a stored photo, so the chat deletion's toast reports 1.
        Fam.db.child("msg/$key/x1").setValue(mapOf("message" to "firebasestorage://chat1", "from" to uid))
        Fam.idle()
        val screen = open()
        assertEquals("Deleted!", toastAfter("history") { control(screen, "Location history").performClick() })
        assertNull(Fam.read("history/$key/$uid"))
        assertEquals("Your photo has been deleted", toastAfter("photo") { control(screen, "Your photo").performClick() })
        // Reading up to 1 MiB (1 shl 20 bytes) no longer succeeds once the file is deleted.
        assertFalse(storage(key, uid).getBytes(1L shl 20).isSuccessful)
        assertEquals("Successfully deleted 1 photos", toastAfter("chat") { control(screen, "Photos in the chat").performClick() })
        assertFalse(storage(key, "chat1").getBytes(1L shl 20).isSuccessful)
    }

    @Test
    fun statisticsAndCrashReportSwitchesStopCollection() {
        Fam.enter()
        val screen = open()
        val analytics = control(screen, "Anonymous usage statistics") as CheckBox
        val crashes = control(screen, "Crash reports") as CheckBox
        // Both switches start on.
        assertTrue(analytics.isChecked && crashes.isChecked)
        analytics.performClick()
        crashes.performClick()
        assertEquals(listOf("Disabled", "Disabled"), listOf(analytics.text.toString(), crashes.text.toString()))
        assertFalse(UserData.analyticsEnabled || UserData.crashReportingEnabled)
        // The last log line under each library's tag shows that collection was turned off.
        assertEquals("collection disabled", ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg)
        assertEquals("collection disabled", ShadowLog.getLogsForTag("FirebaseCrash").last().msg)
    }
}
