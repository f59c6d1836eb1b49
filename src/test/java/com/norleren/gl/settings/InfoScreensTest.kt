package com.norleren.gl.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import com.norleren.gl.AboutActivity
import com.norleren.gl.ExperimentsActivity
import com.norleren.gl.ExperimentsData
import com.norleren.gl.FaqActivity
import com.norleren.gl.Screens
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
        val screen = Screens.start<AboutActivity>(Intent(app, AboutActivity::class.java))
        val ids = "Family ID: $key\nUser ID: ${app.userId}"
        assertTrue(Screens.texts(screen).containsAll(listOf(ids, "v4.4.4-arm")))
        screen.findViewById<TextView>(R.id.ids_view).performClick()
        assertEquals(ids, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        screen.findViewById<android.view.View>(R.id.fab).performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertTrue(mail.toString(), (mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: mail).getStringExtra(Intent.EXTRA_TEXT)!!.contains("Family ID: $key"))
        screen.findViewById<TextView>(R.id.oss_button).performClick()
        assertEquals("com.google.android.gms.oss.licenses.OssLicensesMenuActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun faqShowsTheSectionsAndOpensOneAnswerAtATime() {
        Fam.enter()
        val screen = Screens.start<FaqActivity>(Intent(app, FaqActivity::class.java))
        val texts = Screens.texts(screen)
        assertTrue(texts.toString(), texts.containsAll(listOf("FAQ", "Getting started", "How do I add a family member?", "Places and alerts")))
        val question = Fam.find(screen.window.decorView, "How do I add a family member?")!!
        val list = question.parent as android.widget.ExpandableListView
        list.performItemClick(question, list.getPositionForView(question), 0)
        Fam.idle()
        assertTrue((question as TextView).text.toString().startsWith("How do I add a family member?\n\nTap the + button"))
        val other = Fam.find(screen.window.decorView, "Why is a member's place not updating?")!!
        list.performItemClick(other, list.getPositionForView(other), 0)
        Fam.idle()
        assertEquals("How do I add a family member?", question.text.toString())
        assertTrue((other as TextView).text.contains("\n\n"))
    }

    @Test
    fun experimentsAreStoredForTheBabyMonitorCall() {
        Fam.enter()
        val screen = Screens.start<ExperimentsActivity>(Intent(app, ExperimentsActivity::class.java))
        assertTrue(Screens.texts(screen).contains("Start audio bitrate == ${ExperimentsData.INSTANCE.maxBitrate2} kbps"))
        Fam.click(screen, "OPUS")
        (Fam.find(screen.window.decorView, "Use built-in AEC") as CheckBox).performClick()
        Fam.first(screen.window.decorView, SeekBar::class.java)!!.progress = 26
        assertEquals("opus", ExperimentsData.INSTANCE.codec2)
        assertFalse(ExperimentsData.INSTANCE.useBuiltInAEC2)
        assertEquals(32, ExperimentsData.INSTANCE.maxBitrate2)
        assertTrue(Screens.texts(screen).contains("Start audio bitrate == 32 kbps"))
    }
}
