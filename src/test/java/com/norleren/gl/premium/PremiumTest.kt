/*
 * Drives the main screen, the members screen, the edit screen and the rating dialog under
 * Robolectric while writing the family's paydata, members and history stamp through Prem's
 * database references. It then checks the premium flags, alerts, drawer rows, dialogs and started
 * activities. Each test begins with Prem.mainScreen(), which resets the family state and expiry,
 * so the flags start free. Every database write is followed by idle() or waitFor, so that
 * callbacks posted to the main looper run before the assertions. started() drains the queue of
 * started intents, so each check sees only the starts since the previous call.
 */
package com.norleren.gl.premium

import android.content.Intent
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.droid.extensions.time.now
import com.hanks.htextview.line.LineTextView
import com.norleren.gl.EditActivity
import com.norleren.gl.FrontEnd.RatingDialogFragment
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.MembersActivity
import com.norleren.gl.Screens
import com.norleren.gl.SubscriptionActivity
import com.norleren.gl.premium.Prem.DAY
import com.norleren.gl.premium.Prem.app
import com.norleren.gl.premium.Prem.click
import com.norleren.gl.premium.Prem.find
import com.norleren.gl.premium.Prem.idle
import com.norleren.gl.premium.Prem.paydata
import com.norleren.gl.premium.Prem.started
import com.norleren.gl.premium.Prem.texts
import com.norleren.gl.premium.Prem.waitFor
import com.tapadoo.alerter.Alert
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** Premium as the server's paydata sets it: the main screen, the alerts, the teasers and the free limits. */
@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * Kept as a class name string because started() returns component class names, not classes.
     */
    private val paywall = SubscriptionActivity::class.java.name

    /**
     * Returns null when no shown Alert is in the tree, because find skips views that are not
     * shown; tests use that null to prove the alert was hidden.
     */
    private fun alert(screen: MainActivity) = find(screen.window.decorView) { it is Alert }

    /**
     * The click goes to the parent of the animated LineTextView, not to the text view itself; the
     * !! fails the test when no such view is shown.
     */
    private fun tryButton(root: View) = find(root) { it is LineTextView }!!.parent as View

    /**
     * Starts MainActivity directly, without the launcher and without the resets in mainScreen, so
     * the family and expiry set earlier in the test carry over.
     */
    private fun newMainScreen(): MainActivity = Screens.start(Intent(app, MainActivity::class.java))

    @Test
    fun serverPaydataTurnsPremiumOnAndAnExpiredOneLeavesTheFamilyFree() {
        val main = Prem.mainScreen()
        main.drawer.openDrawer(Gravity.START, false)
        paydata().child("canceled").setValue(true)   // a paydata node without an expiry gives nothing
        idle()
        assertFalse(KGL.isPremium || KGL.isPremiumActive)
        // An expiry one day in the past must still leave both flags off and the free drawer in
        // place.
        paydata().child("expire").setValue(now() - DAY)
        idle()
        assertFalse(KGL.isPremium || KGL.isPremiumActive)
        assertTrue(texts(main.drawer).contains("Baby monitor"))
        assertNotNull(main.findViewById(R.id.premium_text))
        assertEquals(View.GONE, main.walkieTalkie.visibility)

        // waitFor is used here rather than a single idle, because it repeats idle up to 250 times
        // and the drawer's rebuild may land after several looper passes.
        paydata().child("expire").setValue(now() + 30 * DAY)
        waitFor("the drawer without its premium rows") { main.findViewById<View>(R.id.premium_text) == null }
        assertTrue(KGL.isPremium && KGL.isPremiumActive)
        assertFalse(texts(main.drawer).contains("Baby monitor"))
        assertEquals(View.VISIBLE, main.walkieTalkie.visibility)
    }

    @Test
    fun expiredAlertOpensThePaywallAndStaysAwayAfterItWasHiddenTwice() {
        var main = Prem.mainScreen()
        // the family had premium (the alert's counter starts over), then its subscription ran out
        paydata().child("expire").setValue(now() + 30 * DAY)
        idle()
        // The drop from a future expiry to a past one is what brings up the expired alert checked
        // next.
        paydata().child("expire").setValue(now() - DAY)
        idle()
        assertTrue(texts(main.window.decorView).containsAll(listOf("Subscription expired", "Renew it to keep the premium features.")))
        alert(main)!!.performClick()
        idle()
        assertNull(alert(main))
        // started() consumes the queue, so this only sees screens launched by the alert's click.
        assertTrue(started().contains(paywall))
        // the next main screen shows it once more; hidden a second time, it is not shown again
        main = newMainScreen()
        alert(main)!!.performClick()
        main = newMainScreen()
        assertNull(alert(main))
        // Hiding the alert does not change the flag; the family is still not premium.
        assertFalse(KGL.isPremiumActive)
    }

    @Test
    fun graceAlertTellsTheLastDayAtMostOnceADay() {
        val main = Prem.mainScreen()
        // Three days ahead with grace set, so premium stays active while the grace message is
        // shown.
        val expire = now() + 3 * DAY
        paydata().setValue(mapOf("expire" to expire, "grace" to true))
        idle()
        assertTrue(KGL.isPremiumActive)
        // The expected text uses the device's short date format for the expiry day, as the alert
        // is expected to.
        val date = DateFormat.getDateFormat(main).format(Date(expire))
        assertTrue(texts(main.window.decorView).contains("Your subscription has ended. Premium stays on until $date."))
        // A second main screen on the same day must not show the grace alert again.
        assertNull(alert(newMainScreen()))
    }

    @Test
    fun drawerTeasesAFreeFamilyWithTheBabyMonitorAndAnAnimatedPremiumRow() {
        val main = Prem.mainScreen()
        main.drawer.openDrawer(Gravity.START, false)
        idle()
        // The row's text is changed by a timer, so the test polls the looper until the seventh
        // premium text appears.
        waitFor("the premium row's animation") {
            main.findViewById<TextView>(R.id.premium_text).text.toString() == app.getString(R.string.text_premium_7)
        }
        // and goes on alternating, each change made on the main thread
        for (text in listOf(R.string.premium, R.string.text_premium_7))
            waitFor("the premium row's next text") { main.findViewById<TextView>(R.id.premium_text).text.toString() == app.getString(text) }
        click(main.drawer, "Baby monitor")
        val teaser = ShadowDialog.getLatestDialog()
        assertTrue(texts(teaser).containsAll(listOf("Baby monitor", app.getString(R.string.baby_monitor_text))))
        tryButton(teaser.window!!.decorView).performClick()
        assertTrue(started().contains(paywall))
    }

    @Test
    fun upgradeDialogPastTheMemberLimitOpensThePaywallAndSurvivesTurningTheScreen() {
        Prem.mainScreen()
        // A snapshot of the existing timer threads, so that only threads started by the dialog are
        // compared at the end.
        val timers = Screens.timerThreads()
        val members = Prem.family().child("members2")
        // Three extra member entries, keyed with the family key, are enough to put the family past
        // the free member limit checked below.
        repeat(3) { members.child("member$it-${app.familyKey}").setValue(true) }
        idle()
        // A controller, not just an activity, is kept so that recreate() can rebuild the screen
        // later.
        val screen = Robolectric.buildActivity(MembersActivity::class.java, Intent(app, MembersActivity::class.java)).setup()
        shadowOf(screen.get()).clickMenuItem(R.id.add_member)
        idle()
        val upgrade = app.getString(R.string.text_upgrade_to_premium)
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Free families have a limited number of members.\n$upgrade"))
        // the system rebuilds the dialog with its no-argument constructor
        screen.recreate()
        idle()
        val rebuilt = ShadowDialog.getLatestDialog()
        assertTrue(texts(rebuilt).contains(upgrade))
        tryButton(rebuilt.window!!.decorView).performClick()
        assertTrue(started().contains(paywall))
        // closed, the dialog leaves no timer thread behind
        idle()
        // idle only runs the looper; the sleep gives a closing timer thread time to end before the
        // sets are compared.
        Thread.sleep(200)
        assertEquals(emptySet<Thread>(), Screens.timerThreads() - timers)
    }

    @Test
    fun ratingSendsHappyUsersToTheStoreAndAsksTheOthersWhatToImprove() {
        val main = Prem.mainScreen()
        RatingDialogFragment().show(main.fragmentManager, "rating")
        idle()
        val rating = ShadowDialog.getLatestDialog()
        assertTrue(texts(rating).contains("Do you like the app?"))
        click(rating.window!!.decorView, "Good")
        assertFalse(rating.isShowing)
        // "Good" closes the dialog and opens the store page of this package through a market link.
        assertEquals("market://details?id=gl.kid.alert", shadowOf(app).nextStartedActivity.dataString)

        RatingDialogFragment().show(main.fragmentManager, "rating")
        idle()
        val feedback = ShadowDialog.getLatestDialog()
        click(feedback.window!!.decorView, "Bad")
        assertTrue(texts(feedback).contains("Tell us what to improve"))
        assertFalse(texts(feedback).contains("Good"))
        assertNotNull(find(feedback.window!!.decorView) { it is EditText })
        click(feedback.window!!.decorView, "OK")
        assertFalse(feedback.isShowing)

        // a phone without a store app: the dialog closes and the app goes on
        shadowOf(app).checkActivities(true)
        RatingDialogFragment().show(main.fragmentManager, "rating")
        idle()
        val noStore = ShadowDialog.getLatestDialog()
        click(noStore.window!!.decorView, "Super")
        assertFalse(noStore.isShowing)
    }

    @Test
    fun historyStaysOnForAWeekAfterItWasTurnedOnThenNeedsPremium() {
        Prem.mainScreen()
        // Each call starts a fresh EditActivity, so the switch shows the state as it is read at
        // that moment, not a cached view.
        fun historySwitch() = Screens.start<EditActivity>(Intent(app, EditActivity::class.java))
                .findViewById<CompoundButton>(R.id.history_switch)
        val switch = historySwitch()
        assertFalse(switch.isChecked)
        switch.performClick()
        idle()
        assertTrue(historySwitch().isChecked)
        // the family's stamp says history was turned on eight days ago: the free week is over
        Prem.family().child("hls").setValue(now() - 8 * DAY)
        idle()
        assertFalse(historySwitch().isChecked)
        // Paid premium turns history back on, even after the free week is over.
        paydata().child("expire").setValue(now() + 30 * DAY)
        idle()
        assertTrue(historySwitch().isChecked)
    }
}
