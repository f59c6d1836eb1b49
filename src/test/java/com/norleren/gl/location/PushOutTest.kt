/*
 * Checks what this phone posts through OneSignal to the other members. Each test takes a mark, the
 * size of OneSignal's posted list after Phone.join, and Phone.sent returns only pushes after that
 * mark addressed to a given push id, so setup traffic never counts. Several tests create the
 * parent with no push id, then write users/<id>/pushId on the server later, to drive the path
 * where the app retries and finally sends once a recipient exists. waitFor polls through
 * Screens.waitFor while Phone.run lets the services that retries start do their work.
 */
package com.norleren.gl.location

import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import com.google.firebase.iid.FirebaseInstanceId
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.TemplateNotification
import com.norleren.gl.location.Phone.move
import com.norleren.gl.location.Phone.read
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** What this phone tells the family: battery, shutdown and GPS alerts, go-home, and its push id and FCM token. */
@RunWith(RobolectricTestRunner::class)
class PushOutTest {
    @After
    fun leave() = Phone.leave()

    /**
     * Pairs a push's type with its English text, the two things each alert assertion compares.
     */
    private fun alert(push: JSONObject) = push.getJSONObject("data").getInt("t") to push.getJSONObject("contents").getString("en")

    /**
     * A sticky broadcast stays readable after it is sent; with a scale of 100, level 12 means 12
     * %.
     */
    private fun battery(level: Int) = Phone.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))

    @Test
    fun batteryShutdownAndGpsAlertsGoToTheParents() {
        val bob = Phone.join()
        val mark = OneSignal.postedNotifications.size
        battery(12)
        // Two ACTION_BATTERY_LOW broadcasts, yet the list asserted below holds a single -4 push,
        // so the second one within the hour sends nothing.
        repeat(2) { Phone.app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW)) }   // the second within the hour
        Phone.run()
        // The level from the sticky broadcast also reaches the user's record on the server.
        assertEquals(12, (read("users/${Phone.uid}/batteryLevel") as Number).toInt())
        battery(2)
        // With the level now at 2, shutdown produces the -5 "discharged" alert rather than another
        // low-battery one.
        Phone.app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        shadowOf(Phone.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        Phone.run()
        // The alerts must arrive in exactly this order: battery low, then discharged, then GPS
        // disabled.
        assertEquals(listOf(-4 to "Ann Lee battery low", -5 to "Ann Lee battery discharged", -3 to "Ann Lee has disabled GPS!"),
                Phone.sent(mark, bob.pushId).map { alert(it) })
        // TemplateNotification posts a push carrying only the template id to the member's push id.
        TemplateNotification("YOUR_TEMPLATE_ID").send(bob.id)
        assertEquals("YOUR_TEMPLATE_ID", Phone.sent(mark, bob.pushId).last().getString("template_id"))
    }

    @Test
    fun aZonePushWithNoRecipientYetIsSentAgainLater() {
        // Bob's phone has not registered its push id yet.
        val bob = Phone.join(Phone.parent(pushId = null), "h1" to Phone.zone("Home", 35.6586, 139.7454))
        val mark = OneSignal.postedNotifications.size
        move(35.6587, 139.7454)
        // Four retries a second apart, then a task for ScheduleService.
        waitFor { shadowOf(Phone.app).allStartedServices.any { it.component?.className == "com.norleren.gl.ScheduleService" } }
        val bobId = UUID.randomUUID().toString()
        // Once the recipient's push id is on the server, the task left for ScheduleService has
        // somewhere to send.
        DatabaseManager.reference.child("users/${bob.id}/pushId").setValue(bobId)
        // Starts the pending services, ScheduleService among them, so the deferred push can go
        // out.
        Phone.run()
        waitFor { Phone.sent(mark, bobId).isNotEmpty() }
        // single(): the retries and the scheduled task together deliver the entry push exactly
        // once.
        assertEquals("Home", Phone.sent(mark, bobId).single().getJSONObject("data").getString("v"))
    }

    @Test
    fun aGoHomeSentBeforeTheRecipientsPushIdIsKnownTellsTheSenderItWentOut() {
        val bob = Phone.join(Phone.parent(pushId = null))
        var told: Boolean? = null
        // The callback receives whether the go-home push finally went out; null until it is
        // called.
        TemplateNotification("YOUR_TEMPLATE_ID").send(bob.id) { told = it }
        DatabaseManager.reference.child("users/${bob.id}/pushId").setValue(UUID.randomUUID().toString())
        // Phone.run inside the poll lets each retry's service run before the condition is checked
        // again.
        waitFor { Phone.run(); told != null }
        assertEquals(true, told)
    }

    @Test
    fun aZoneEventWhosePushGoesOutOnARetryIsInTheMovementsLogOnce() {
        val bob = Phone.join(Phone.parent(pushId = null), "h1" to Phone.zone("Home", 35.6586, 139.7454))
        val mark = OneSignal.postedNotifications.size
        move(35.6587, 139.7454)
        val bobId = UUID.randomUUID().toString()
        DatabaseManager.reference.child("users/${bob.id}/pushId").setValue(bobId)   // registered before the retries end
        waitFor { Phone.run(); Phone.sent(mark, bobId).isNotEmpty() && read("enlv/${Phone.key}") != null }   // the log is written after the post
        assertEquals(listOf("entered://Home"), (read("enlv/${Phone.key}") as Map<*, *>).values.map { (it as Map<*, *>)["message"] })
    }

    @Test
    fun thePushIdAndTheTokenAreKeptInTheUsersRecord() {
        Phone.join()
        // The player id OneSignal keeps in its own preferences must match the pushId stored in the
        // user's record.
        val own = Phone.app.getSharedPreferences("OneSignal", 0).getString("player_id", null)
        assertEquals(own, read("users/${Phone.uid}/pushId"))
        val token = FirebaseInstanceId.getInstance().token
        // The token is read before running the services, so the value later found under
        // users/<uid>/fcm must be the current token.
        Phone.run()
        assertEquals(token, read("users/${Phone.uid}/fcm"))
    }

    /**
     * The label names what was awaited if the wait fails.
     */
    private fun waitFor(done: () -> Boolean) = Screens.waitFor("the push", 15, done)
}
