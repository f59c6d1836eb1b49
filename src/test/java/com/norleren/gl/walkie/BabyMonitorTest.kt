package com.norleren.gl.walkie

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norleren.gl.FrontEnd.PremiumTeaserDialog
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.ActionPush
import com.norleren.gl.backend.UserData
import com.norleren.gl.radio.CallActivity
import com.norleren.gl.walkietalkie.WalkieTalkieManager
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The baby monitor: this phone (Ann's) calling Bob's, or answering it; Bob's phone played in the same process. */
@RunWith(RobolectricTestRunner::class)
class BabyMonitorTest {
    @After
    fun leave() = Phones.leave()

    /**
     * Ann taps the baby monitor in Bob's popup (the first tap explains it): the call screen opens a room and invites
     * Bob's phone, which joins and answers; Ann listens, then hangs up, and the room is gone.
     */
    @Test
    fun babyMonitorCallStartsAndEnds() {
        val app = Screens.app
        val f = Phones.family(app)
        val main = Screens.start<MainActivity>(Intent(app, MainActivity::class.java))
        Phones.waitFor { app.family[f.memberId]?.radioOn == true }
        val babyMonitor = babyMonitorButton(main, f.memberId)
        babyMonitor.performClick()
        babyMonitor.performClick()
        val call = Screens.next<CallActivity>()!!
        assertTrue(Screens.texts(call).toString(), "Connecting to Bob…" in Screens.texts(call))

        val invite = Phones.waitForPush(f.memberPushId, ActionPush.RADIO_ROOM)
        val room = "rooms/${f.userId}/${invite.getString("v")}"
        Phones.waitForOffer(room)
        Phones.signInAs(app, f.memberId)
        val bobPhone = PlayedPhone(app, f.userId, invite.getString("v"), legacyRooms = true, dataChannel = false)
        Phones.waitFor { bobPhone.connected && "Listening to Bob" in Screens.texts(call) }

        clickText(call, "Hang up")
        assertTrue(call.isFinishing)
        Phones.waitFor { bobPhone.ended && Phones.value(room) == null }
    }


    /**
     * Bob calls the baby monitor of Ann's phone: not answered while it is off in Ann's settings; once on, the phone
     * joins Bob's room, shows that Bob listens, and drops that when Bob hangs up.
     */
    @Test
    fun memberPhoneAnswersTheBabyMonitorOnlyWhenItIsOn() {
        val app = Screens.app
        val f = Phones.family(app)
        UserData.isRadioOn = false
        Phones.signInAs(app, f.memberId)
        val bobPhone = PlayedPhone(app, f.memberId, null, legacyRooms = true, dataChannel = false)
        val room = bobPhone.signaling.roomUrl!!
        Phones.waitForOffer("rooms/${f.memberId}/$room")
        Phones.signInAs(app, f.userId)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        Phones.pushToThisPhone(app, f.memberId, ActionPush.RADIO_ROOM, room)
        Phones.idle(1500)
        assertFalse(bobPhone.connected)

        // Ann switches it on in the settings: her record now offers Bob's popup the monitor and her token.
        UserData.isRadioOn = true
        app.user.send()
        assertEquals(true, Phones.value("users/${f.userId}/radioOn"))
        assertNotNull(Phones.value("users/${f.userId}/fcm"))
        Phones.pushToThisPhone(app, f.memberId, ActionPush.RADIO_ROOM, room)
        val onAir = { notifications.allNotifications.any { shadowOf(it).contentTitle == "Baby monitor" } }
        Phones.waitFor { bobPhone.connected && onAir() }
        bobPhone.hangUp()
        Phones.waitFor { !onAir() }
    }


    /** Without premium Ann has no walkie-talkie button, and the baby monitor shows the premium teaser, not a call. */
    @Test
    fun freeUserGetsTheTeaserInsteadOfTheCall() {
        val app = Screens.app
        val f = Phones.family(app, premium = false)
        val main = Screens.start<MainActivity>(Intent(app, MainActivity::class.java))
        Phones.waitFor { app.family[f.memberId]?.radioOn == true }
        assertEquals(View.GONE, main.walkieTalkie.visibility)
        assertFalse(WalkieTalkieManager.startTalking(main))
        babyMonitorButton(main, f.memberId).performClick()
        main.fragmentManager.executePendingTransactions()
        assertTrue(main.fragmentManager.findFragmentByTag("") is PremiumTeaserDialog)
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == CallActivity::class.java.name })
    }

    /** The baby monitor button of the member's popup, opened as the family bar opens it. */
    private fun babyMonitorButton(main: MainActivity, memberId: String): View {
        main.memberMenu.showFor(Screens.app.family[memberId]!!)
        ShadowLooper.idleMainLooper()
        val buttons = main.memberMenu.contentView.findViewById<RecyclerView>(R.id.observable_scroll)!!
        return (0 until buttons.childCount).map { buttons.getChildAt(it) as TextView }.first { it.text == "Baby monitor" }
    }

    private fun clickText(activity: Activity, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        find(activity.window.decorView)!!.performClick()
    }
}
