/*
 * Robolectric tests for the about, FAQ and audio experiments screens, each starting from a fresh
 * signed-in family created by Fam.enter. The about test checks that the id text is shown, copied
 * to the clipboard on a tap, and put into the mail intent. It also checks that the licence button
 * starts the OSS licences activity. The FAQ test clicks questions in an ExpandableListView and
 * checks that only one answer is open at a time. The experiments test checks that the screen is
 * exported and that its choices land in the ExperimentsData singleton.
 */
package com.norleren.gl.settings

import android.content.*
import android.support.v7.app.ActionBar
import android.view.View
import android.widget.*
import com.norleren.gl.*
import gl.kid.alert.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** About, the FAQ and the audio experiments. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private val app get() = Screens.app

    @Test
    fun aboutCopiesTheIdsAndOpensMailAndLicences() {
        val key = Fam.enter()
        val screen = Fam.open<AboutActivity>()
        val ids = "Family ID: $key\nUser ID: ${app.userId}"
        assertTrue(Screens.texts(screen).containsAll(listOf(ids, "v4.4.4-arm")))
        screen.findViewById<TextView>(R.id.ids_view).performClick()
        assertEquals(ids, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        screen.findViewById<View>(R.id.fab).performClick()
        val mail = shadowOf(app).nextStartedActivity
        // The mail may be wrapped in a chooser, so the inner intent's text is used when there is
        // one, and the started intent's otherwise.
        assertTrue(mail.toString(), (mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: mail).getStringExtra(Intent.EXTRA_TEXT)!!.contains("Family ID: $key"))
        screen.findViewById<TextView>(R.id.oss_button).performClick()
        assertEquals("com.google.android.gms.oss.licenses.OssLicensesMenuActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun faqShowsTheSectionsAndOpensOneAnswerAtATime() {
        Fam.enter()
        val screen = Fam.open<FaqActivity>()
        val texts = Screens.texts(screen)
        assertTrue(texts.toString(), texts.containsAll(listOf("FAQ", "Getting started", "How do I add a family member?", "Places and alerts")))
        assertTrue(screen.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0) // the way back
        val question = Fam.find(screen.window.decorView, "How do I add a family member?")!!
        val list = question.parent as ExpandableListView
        // The question is clicked at its own list position. Its answer then appears in the same
        // TextView, after a blank line.
        list.performItemClick(question, list.getPositionForView(question), 0)
        Fam.idle()
        assertTrue((question as TextView).text.toString().startsWith("How do I add a family member?\n\nTap the + button"))
        val other = Fam.find(screen.window.decorView, "Why is a member's place not updating?")!!
        list.performItemClick(other, list.getPositionForView(other), 0)
        Fam.idle()
        // Opening a second question collapses the first, which goes back to showing only its
        // question.
        assertEquals("How do I add a family member?", question.text.toString())
        assertTrue((other as TextView).text.contains("\n\n"))
    }

    @Test
    fun experimentsAreStoredForTheBabyMonitorCall() {
        Fam.enter()
        // The singleton is cleared first, so the assertions see only choices made on this screen.
        val audio = ExperimentsData.INSTANCE.apply { clear() }
        // opened from outside the app by its component name (adb shell am start -n ...)
        assertTrue(app.packageManager.getActivityInfo(ComponentName(app, ExperimentsActivity::class.java), 0).exported)
        val screen = Fam.open<ExperimentsActivity>()
        assertTrue(Screens.texts(screen).contains("Start audio bitrate == 128 kbps"))
        Fam.click(screen, "OPUS")
        Fam.click(screen, "Use built-in AEC")
        (Fam.first(screen.window.decorView) { it is SeekBar } as SeekBar).progress = 26
        // Clicking the AEC box turned it off, so it starts on. Setting the seek bar to progress 26
        // stores 32 kbps, and the label follows.
        assertEquals(listOf("opus", false, 32), listOf(audio.codec, audio.useBuiltInAEC, audio.maxBitrate))
        assertTrue(Screens.texts(screen).contains("Start audio bitrate == 32 kbps"))
    }
}
