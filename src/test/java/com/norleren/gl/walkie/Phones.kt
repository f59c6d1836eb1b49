package com.norleren.gl.walkie

import android.Manifest
import android.content.Context
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Family
import com.norleren.gl.radio.FirebaseSignalingClient
import com.onesignal.OneSignal
import org.appspot.apprtc.AppRTCClient
import org.appspot.apprtc.PeerConnectionClient
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.StatsReport
import java.util.UUID

/** This phone (Ann's) in a family with one member, Bob, whose phone these tests play. */
internal object Phones {
    class Fam(val userId: String, val memberId: String, val memberPushId: String)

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
        // Bob's record as his phone wrote it; the family's members and subscription as the server keeps them.
        db.child("users").child(member).setValue(mapOf("id" to member, "name" to "Bob", "famKey" to key, "pushId" to pushId,
                "fcm" to "fcm-$member", "android" to true, "wtEnabled" to true, "radioOn" to true))
        db.child("families").child(key).child("members2").setValue(mapOf(uid to true, member to true))
        // The server's word on the subscription: paid for a month, or run out.
        db.child("families").child(key).child("paydata").child("expire").setValue(System.currentTimeMillis() + (if (premium) 1 else -1) * 86400000L * 30)
        // As the family screen enters a family.
        app.family = Family.getNewFamily(key, app)
        app.familyState = 0
        app.user.send()
        app.onUserSignedIn()
        UserData.useTurn = false
        waitFor { app.family.contains(member) && KGL.isPremium == premium && app.user.pushId != null }
        return Fam(uid, member, pushId)
    }

    /** Settings outlive the test's app in this JVM (UserData is one object): back to a free, quiet phone. */
    fun leave() {
        KGL.setExpireTimeAndPersist(0)
        UserData.isRadioOn = false
        UserData.useTurn = false
    }

    /**
     * The process plays the other phone from here on: the Auth stand-in's one user gets [uid]. A signalling client
     * keeps the uid it read first, so each side's client must have written before the switch.
     */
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

    /** What the database holds at [path] (null: nothing). */
    fun value(path: String): Any? = Screens.snapshot(DatabaseManager.reference.child(path))!!.value

    /** Lets the main thread and the links run for [millis]. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    fun waitFor(seconds: Int = 20, condition: () -> Boolean) = Screens.waitFor("the phones", seconds, condition)
}

/**
 * The other phone's side of a call, as its app makes it: the app's signalling client (under the uid signed in when
 * it first writes) and a peer connection; it opens a room under [roomId], or joins [roomUrl] there and answers.
 */
internal class PlayedPhone(ctx: Context, roomId: String, roomUrl: String?, legacyRooms: Boolean, dataChannel: Boolean)
    : AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
    val signaling = FirebaseSignalingClient(this, roomUrl != null, legacyRooms)
    private val peer = PeerConnectionClient()
    @Volatile var connected = false
    @Volatile var ended = false
    @Volatile var inRoom = false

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
        inRoom = true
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
