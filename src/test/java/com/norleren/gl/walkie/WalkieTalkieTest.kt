package com.norleren.gl.walkie

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.ActionPush
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Member
import com.norleren.gl.walkietalkie.StreamPlayer
import com.norleren.gl.walkietalkie.WTService
import com.norleren.gl.walkietalkie.WalkieTalkieConnection
import com.norleren.gl.walkietalkie.WalkieTalkieManager
import gl.kid.alert.R
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream

/** The walkie-talkie between two family phones: this one (Ann's) and Bob's, played in the same process. */
@RunWith(RobolectricTestRunner::class)
class WalkieTalkieTest {
    @After
    fun leave() = Phones.leave()

    /**
     * Ann holds the walkie-talkie button (TURN on): Bob's channel is open, so a link to him opens and his phone is
     * invited; it joins the room the push names and plays the voice, sent as a file; once linked, the next words go
     * live. Bob's phone sends its place and a "ring loud" command over the channel and hangs up: the link closes,
     * and the foreground service with it.
     */
    @Test
    fun pushToTalkReachesTheMemberWhosePhoneJoinsFromTheInvite() {
        val app = Screens.app
        val f = Phones.family(app)
        UserData.useTurn = true
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        val main = Screens.start<MainActivity>(Intent(app, MainActivity::class.java))
        Phones.waitFor { app.family[f.memberId]?.isWtEnabled == true }
        var voice = ByteArray(StreamPlayer.BYTES_PER_SECOND / 2) { (it * 7).toByte() }
        var recorded = 0
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size, voice.size - recorded)
                System.arraycopy(voice, recorded, data, offset, n)
                recorded += n
                return n
            }
        } }
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }
        val talk = main.walkieTalkie.getChildAt(0)
        val say = { words: ByteArray ->
            voice = words
            recorded = 0
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            assertTrue(talk.isPressed)
            Phones.waitFor { recorded == words.size }
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        }
        val first = voice
        say(first)
        val service = Phones.services { shadowOf(app).nextStartedService }.filter { it.component?.className == WTService::class.java.name }
        val foreground = Robolectric.buildService(WTService::class.java, service.single()).create().startCommand(0, 1).get()
        assertEquals("Walkie-talkie", shadowOf(shadowOf(foreground).lastForegroundNotification).contentTitle)

        // Bob's phone gets the invite (ActionPush 1111 with the room) and joins that room.
        val invite = Phones.waitForPush(f.memberPushId, ActionPush.WALKIE_ROOM)
        assertEquals(f.userId, invite.getString("id"))
        Phones.waitForOffer("rooms/${f.userId}/${invite.getString("v")}")
        Phones.signInAs(app, f.memberId)
        val ann = Member().apply { id = f.userId; setName("Ann") }
        val bobPhone = WalkieTalkieConnection(ann, app, invite.getString("v"))
        bobPhone.start()
        Phones.waitFor { synchronized(played) { played.size() } >= first.size }
        // Now the link is open: the next words go live.
        val second = ByteArray(StreamPlayer.BYTES_PER_SECOND / 3) { (it * 3).toByte() }
        say(second)
        Phones.waitFor { synchronized(played) { played.size() } >= first.size + second.size }
        assertArrayEquals(first + second, synchronized(played) { played.toByteArray() })

        assertTrue(bobPhone.sendJson(JSONObject().put("type", "location").put("lat", 52.5).put("lng", 13.4).put("acc", 12).put("ts", System.currentTimeMillis())))
        assertTrue(bobPhone.sendJson(JSONObject().put("id", f.memberId).put("t", ActionPush.RING_LOUD).put("v", "")))
        Phones.waitFor { app.family[f.memberId]!!.location?.latitude == 52.5 && audio.ringerMode == AudioManager.RINGER_MODE_NORMAL }

        bobPhone.disconnect()
        Phones.waitFor { WalkieTalkieManager.connections.isEmpty() }
        // Both phones left the room: it is gone.
        Phones.waitFor { Phones.value("rooms/${f.userId}/${invite.getString("v")}") == null }
        assertTrue(Phones.services { shadowOf(app).nextStoppedService }.any { it.component?.className == WTService::class.java.name })
    }

    /** Bob's phone invites Ann's: refused while Ann has Bob's channel closed in the family bar, joined once it is open. */
    @Test
    fun inviteIsJoinedOnlyWhileTheMembersChannelIsOpen() {
        val app = Screens.app
        val f = Phones.family(app)
        val main = Screens.start<MainActivity>(Intent(app, MainActivity::class.java))
        Phones.waitFor { app.family[f.memberId]?.isWtEnabled == true }
        val channel = main.familyView.findViewWithTag<View>("_" + f.memberId).findViewById<View>(R.id.walkie_switcher)!!
        channel.performClick()
        assertTrue(f.memberId in UserData.disabledPeers)

        Phones.signInAs(app, f.memberId)
        val bobPhone = PlayedPhone(app, f.memberId, null, legacyRooms = false, dataChannel = true)
        val room = bobPhone.signaling.roomUrl!!
        Phones.waitForOffer("rooms/${f.memberId}/$room")
        Phones.signInAs(app, f.userId)
        Phones.pushToThisPhone(app, f.memberId, ActionPush.WALKIE_ROOM, room)
        assertNull(WalkieTalkieManager.connections[f.memberId])

        channel.performClick()
        Phones.pushToThisPhone(app, f.memberId, ActionPush.WALKIE_ROOM, room)
        Phones.waitFor { bobPhone.connected && WalkieTalkieManager.connections[f.memberId] != null }
        bobPhone.hangUp()
        Phones.waitFor { WalkieTalkieManager.connections.isEmpty() }
    }

    /** Bob's phone joins Ann's room while it holds only its placeholder, then hangs up: what Ann's phone writes later no longer reaches it. */
    @Test
    fun phoneThatHungUpBeforeTheRoomFilledHearsNoMore() {
        val app = Screens.app
        val f = Phones.family(app)
        val room = DatabaseManager.reference.child("rooms/${f.userId}").push()
        room.child("0").setValue(0)
        Phones.signInAs(app, f.memberId)
        val bobPhone = PlayedPhone(app, f.userId, room.key, legacyRooms = false, dataChannel = true)
        Phones.idle(300)
        bobPhone.hangUp()
        // Ann's phone writes its offer and a candidate, as its signalling client does.
        room.push().setValue(mapOf("uid" to f.userId, "type" to "offer", "description" to "v=0"))
        room.push().setValue(mapOf("type" to "ice", "uid" to f.userId, "sdp" to "candidate:1", "sdpM" to "data", "sdpI" to 0))
        Phones.idle(300)
        assertFalse(bobPhone.inRoom)
    }
}
