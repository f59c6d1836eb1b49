/*
 * Feeds pushes into this phone and checks what the app shows, records or starts. Phone.pushToMe
 * and Phone.post hand a JSON body to OneSignal with this phone's push id, then run the main looper
 * and every service the app started, so a single call covers the whole path from the push to the
 * notification or the command's effect. Each test first calls Phone.join, which signs in and
 * creates a fresh family with one parent member, and the @After hook drains timed work before the
 * next test starts. A push's kind is the integer "t" in its data object and its value is "v";
 * notifications are told apart by channel id.
 */
package com.norleren.gl.location

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.norleren.gl.DummyActivity
import com.norleren.gl.Screens
import com.norleren.gl.SplashScreen
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.chat.ChatActivity
import com.norleren.gl.location.Phone.move
import com.norleren.gl.location.Phone.pushToMe
import com.onesignal.NotificationOpenedActivity
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Pushes for this phone: OneSignal's replacement → NotificationExtender → handleNotification. */
@RunWith(RobolectricTestRunner::class)
class PushInTest {
    /**
     * Phone.leave sets familyState back to -2 and idles the looper three minutes, so follow-ups
     * and retries this test scheduled run now and do not land in the next test.
     */
    @After
    fun leave() = Phone.leave()

    /**
     * Reads the body text under the framework's "android.text" extra, which a builder's content
     * text fills, so assertions compare what the user reads rather than the title.
     */
    private fun text(n: android.app.Notification) = n.extras.getCharSequence("android.text").toString()

    /**
     * Type 1 is an entry into a zone, and the shown text uses the sender's first name. The Call
     * action does not call at once: it goes through a relay activity that first asks for
     * CALL_PHONE.
     */
    @Test
    fun aZonePushIsShownAndItsCallGoesThroughThePermission() {
        val bob = Phone.join()
        pushToMe(bob.id!!, 1, "School")
        val shown = Phone.nm.allNotifications.single { it.channelId == "ENTER_LEAVE" }
        assertEquals("Bob arrived at School", text(shown))
        shown.actions.single { it.title.toString() == "Call" }.actionIntent.send()
        // The action's PendingIntent starts DummyActivity, which Screens.next picks up as the next
        // started activity.
        val relay = Screens.next<DummyActivity>()!!
        val asked = shadowOf(relay).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        shadowOf(Phone.app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Robolectric does not answer permission requests by itself, so the test grants CALL_PHONE
        // on the application shadow first and then replays the recorded request code with a
        // granted result, as the system would.
        relay.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only after the grant does the relay start ACTION_CALL with the number Phone.parent gave
        // the member, and then it finishes itself.
        val call = shadowOf(Phone.app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+15550100", call.dataString)
        assertTrue(relay.isFinishing)
    }

    @Test
    fun oldPushesAreDroppedAndAnUnknownSenderJoinsTheFamily() {
        val bob = Phone.join()
        // The timestamp is 3 × 3 600 000 = 10 800 000 ms old, and the assertion below expects such
        // a push to produce no notification at all.
        pushToMe(bob.id!!, -3, "", ts = System.currentTimeMillis() - 3 * 3600000L)
        // Type 0 carries free text; it is the only one shown, and its notification offers a Reply
        // action with exactly one RemoteInput.
        pushToMe(bob.id!!, 0, "Dinner at 7")
        assertEquals(listOf("Dinner at 7"), Phone.shown().map { text(it) })
        assertEquals(1, Phone.shown().single().actions.single { it.title.toString() == "Reply" }.remoteInputs.size)
        // A battery push carries no value.
        Phone.post(JSONObject().put("data", JSONObject().put("id", bob.id).put("t", -4)))
        // A type -4 push with no "v" field still yields exactly one notification on the BATTERY
        // channel.
        assertEquals(1, Phone.shown().count { it.channelId == "BATTERY" })
        // Cleo joined on the server a moment ago; her first push makes this phone read the family again.
        DatabaseManager.reference.child("families/${Phone.key}/members2/cleo1").setValue(true)
        // The sender "cleo1" is not in app.family yet; the membership is written first, so the
        // reload her push triggers can find her.
        pushToMe("cleo1", 1, "Gym")
        assertTrue(Phone.app.family.contains("cleo1"))
    }

    @Test
    fun commandsFromAnotherPhoneRun() {
        val bob = Phone.join()
        // A first fix gives the phone a position before the zone exists, so the zone command can
        // be judged against it.
        move(59.3293, 18.0686)
        // Bob's phone got a new push id (491): Ann's pushes go there from now on.
        val newId = UUID.randomUUID().toString()
        // From now on Phone.sent has to filter by newId; pushes addressed to the member's old push
        // id would not match.
        pushToMe(bob.id!!, 491, newId)
        // Bob adds a zone around Ann (his app writes it and sends 201), then removes it (202).
        DatabaseManager.reference.child("families/${Phone.key}/geofences/w1")
                .setValue(mapOf("name" to "Work", "lat" to 59.3294, "lng" to 18.0686, "radius" to 100.0))
        // Pushes posted before this mark, including any from join, are left out of the counts
        // below.
        val mark = OneSignal.postedNotifications.size
        pushToMe(bob.id!!, 201, "{\"n\":\"Work\",\"lat\":59.3294,\"lng\":18.0686,\"rad\":100.0}")
        // The fix at 59.3293 is about 0.0001° (roughly 11 m) from the zone's centre at 59.3294,
        // well inside its 100 m radius, so the 201 command yields exactly one entry push (type 1)
        // to the new id.
        assertEquals(listOf(1), Phone.sent(mark, newId).map { it.getJSONObject("data").getInt("t") })
        pushToMe(bob.id!!, 202, "w1")
        assertFalse(Phone.app.geozones.containsKey("w1"))
        // This fix is still about 11 m from where the removed zone's centre was, so the leave push
        // (-1) that follows comes from the 202 removal, not from the distance moved.
        move(59.3295, 18.0686)
        assertEquals(listOf(1, -1), Phone.sent(mark, newId).map { it.getJSONObject("data").getInt("t") })
    }

    @Test
    fun openingAPushOneSignalShowsRoutesIt() {
        Phone.join()
        // Each pair is a push and the class name of the activity a tap should open; null means the
        // tap opens the push's URL instead.
        val routes = listOf(
                JSONObject().put("template_id", "YOUR_TEMPLATE_ID") to SplashScreen::class.java.name,
                JSONObject().put("contents", JSONObject().put("en", "News")).put("url", "https://app.example/news") to null,
                JSONObject().put("contents", JSONObject().put("en", "Hi")).put("collapse_id", "chat_1") to ChatActivity::class.java.name)
        for ((push, screen) in routes) {
            // Clears earlier notifications so that shown().single() sees only the one this push
            // made.
            Phone.app.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
            Phone.post(push)
            val shown = Phone.shown().single()
            // the go-home template's heading and text come from the template OneSignal keeps
            if (push.has("template_id")) assertTrue(listOf(shadowOf(shown).contentTitle, shadowOf(shown).contentText).none { it.isNullOrEmpty() })
            // The content intent starts OneSignal's NotificationOpenedActivity, which is then
            // built by hand below.
            shown.contentIntent.send()
            // OneSignal's tap target finishes at once, so it is only created.
            Robolectric.buildActivity(NotificationOpenedActivity::class.java, shadowOf(Phone.app).nextStartedActivity).create()
            // The activity OneSignal's tap target started after it: a view intent for the URL, or
            // the named screen.
            val opened = shadowOf(Phone.app).nextStartedActivity
            if (screen == null) assertEquals("https://app.example/news", opened.dataString)
            else assertEquals(screen, opened.component!!.className)
        }
    }
}
