package com.norleren.gl.walkie

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.MotionEvent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.backend.ActionPush
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Member
import com.norleren.gl.walkietalkie.StreamPlayer
import com.norleren.gl.walkietalkie.WTService
import com.norleren.gl.walkietalkie.WalkieTalkieConnection
import com.norleren.gl.walkietalkie.WalkieTalkieManager
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import com.google.firebase.auth.FirebaseAuth
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.model.Family
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.NotificationManager
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norleren.gl.radio.CallActivity
import com.norleren.gl.radio.FirebaseSignalingClient
import org.appspot.apprtc.AppRTCClient
import org.appspot.apprtc.PeerConnectionClient
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.StatsReport
import android.support.v7.widget.RecyclerView
import gl.kid.alert.R
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WalkieTalkieTest {
    /**
     * Ann holds the walkie-talkie button: the voice goes to Bob (channel open in the family bar), whose phone joins
     * the room the invite push names and plays it; then Bob's phone sends its place and a "ring loud" command over
     * the channel, and hangs up.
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
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size, voice.size - recorded)
                System.arraycopy(voice, recorded, data, offset, n)
                recorded += n
                return n
            }
        })
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }
        val talk = main.walkieTalkie2.getChildAt(0)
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

        // Bob's phone gets the invite (ActionPush 1111 with the room) and joins that room: the voice sent as a file.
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
        assertTrue(Phones.services { shadowOf(app).nextStoppedService }.any { it.component?.className == WTService::class.java.name })
    }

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
        main.memberMenu2.showFor(app.family[f.memberId]!!)
        ShadowLooper.idleMainLooper()
        val buttons = main.memberMenu2.contentView.findViewById<RecyclerView>(R.id.observable_scroll)!!
        val babyMonitor = (0 until buttons.childCount).map { buttons.getChildAt(it) as TextView }.first { it.text == "Baby monitor" }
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
        Phones.waitFor { bobPhone.ended && !Phones.exists(room) }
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
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
        assertFalse(bobPhone.connected)

        UserData.isRadioOn = true
        Phones.pushToThisPhone(app, f.memberId, ActionPush.RADIO_ROOM, room)
        val onAir = { notifications.allNotifications.any { shadowOf(it).contentTitle == "Baby monitor" } }
        Phones.waitFor { bobPhone.connected && onAir() }
        bobPhone.hangUp()
        Phones.waitFor { !onAir() }
    }

    private fun clickText(activity: Activity, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        find(activity.window.decorView)!!.performClick()
    }
}

/** The family of the tests: this phone's user and one member (Bob), whose records the server holds. */
object Phones {
    class Fam(val userId: String, val memberId: String, val memberPushId: String, val familyKey: String)

    fun family(app: KGL, premium: Boolean = true): Fam {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        FirebaseAuth.getInstance().signInAnonymously()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        app.user.id = uid
        app.user.setName("Ann")
        val key = "fam" + UUID.randomUUID().toString().take(12)
        val member = "bob" + UUID.randomUUID().toString().take(8)
        val pushId = UUID.randomUUID().toString()
        val db = DatabaseManager.reference
        db.child("users").child(member).setValue(mapOf("id" to member, "name" to "Bob", "famKey" to key, "pushId" to pushId,
                "fcm" to "fcm-$member", "android" to true, "wtEnabled" to true, "radioOn" to true))
        db.child("families").child(key).child("members2").setValue(mapOf(uid to true, member to true))
        if (premium) db.child("families").child(key).child("paydata").child("expire").setValue(System.currentTimeMillis() + 86400000L * 30)
        // As the family screen enters a family.
        app.family = Family.getNewFamily(key, app)
        app.familyState = 0
        app.user.send()
        app.onUserSignedIn()
        UserData.useTurn = false
        waitFor { app.family.contains(member) && KGL.isPremium == premium && app.user.pushId != null }
        return Fam(uid, member, pushId, key)
    }

    /** This process plays the other phone from here on: Firebase Auth's user becomes [uid]. */
    fun signInAs(app: KGL, uid: String) {
        app.getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE).edit().putString("uid", uid).commit()
    }

    /** The data of the last push posted to [pushId] with command [type]. */
    fun waitForPush(pushId: String, type: Int): JSONObject {
        var found: JSONObject? = null
        waitFor {
            found = synchronized(OneSignal.postedNotifications) { OneSignal.postedNotifications.toList() }.lastOrNull {
                it.getJSONArray("include_player_ids").toString().contains(pushId) && it.getJSONObject("data").getInt("t") == type
            }?.getJSONObject("data")
            found != null
        }
        return found!!
    }

    /** Waits until the room at [path] holds an offer and an ICE candidate (its caller read its uid). */
    fun waitForOffer(path: String) {
        var types = emptyList<Any?>()
        val ref = DatabaseManager.reference.child(path)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { types = snapshot.children.map { it.child("type").value } }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener)
        waitFor { "offer" in types && "ice" in types }
        ref.removeEventListener(listener)
    }

    /** The services the app started (or stopped) since the last call. */
    fun services(next: () -> Intent?): List<Intent> = generateSequence(next).toList()

    /** A command push from [from] to this phone, as that member's app posts it. */
    fun pushToThisPhone(app: KGL, from: String, type: Int, value: String) {
        OneSignal.postNotification(JSONObject().put("include_player_ids", JSONArray().put(app.user.pushId))
                .put("data", JSONObject().put("id", from).put("t", type).put("v", value).put("ts", System.currentTimeMillis())), null)
        ShadowLooper.idleMainLooper()
    }

    fun exists(path: String): Boolean {
        var found: Boolean? = null
        DatabaseManager.reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { found = snapshot.exists() }
            override fun onCancelled(error: DatabaseError) {}
        })
        waitFor { found != null }
        return found!!
    }

    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}

/**
 * The other phone's side of a call, as its app makes it: the app's signalling client (under the uid signed in when
 * it first writes) and a peer connection; it opens a room under [roomId], or joins [roomUrl] there and answers.
 */
class PlayedPhone(ctx: Context, roomId: String, roomUrl: String?, legacyRooms: Boolean, dataChannel: Boolean)
    : AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
    val signaling = FirebaseSignalingClient(this, roomUrl != null, legacyRooms)
    private val peer = PeerConnectionClient()
    @Volatile var connected = false
    @Volatile var ended = false

    init {
        peer.createPeerConnectionFactory(ctx, PeerConnectionClient.PeerConnectionParameters(false, false, false, 0, 0, 0, 0,
                "VP8", false, false, 32, "OPUS", false, false, false, false, false, false, false, false,
                if (dataChannel) PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, -1) else null), this)
        signaling.connectToRoom(AppRTCClient.RoomConnectionParameters(roomUrl, roomId, false))
    }

    fun hangUp() {
        peer.close()
        signaling.disconnect()
    }

    override fun onConnectedToRoom(params: AppRTCClient.SignalingParameters) {
        peer.createPeerConnection(null, null, params)
        if (params.initiator) peer.createOffer()
        else params.offerSdp?.let { peer.setRemoteDescription(it); peer.createAnswer() }
    }

    override fun onRemoteDescription(sdp: SessionDescription) = peer.setRemoteDescription(sdp)
    override fun onRemoteIceCandidate(candidate: IceCandidate) = peer.addRemoteIceCandidate(candidate)
    override fun onRemoteIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
    override fun onChannelClose() {}
    override fun onChannelError(description: String) {}
    override fun onLocalDescription(sdp: SessionDescription) =
            if (sdp.type == SessionDescription.Type.OFFER) signaling.sendOfferSdp(sdp) else signaling.sendAnswerSdp(sdp)
    override fun onIceCandidate(candidate: IceCandidate) = signaling.sendLocalIceCandidate(candidate)
    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
    override fun onIceConnected() { connected = true }
    override fun onIceDisconnected() { ended = true }
    override fun onPeerConnectionClosed() {}
    override fun onPeerConnectionStatsReady(reports: Array<StatsReport>?) {}
    override fun onPeerConnectionError(description: String?) {}
}
