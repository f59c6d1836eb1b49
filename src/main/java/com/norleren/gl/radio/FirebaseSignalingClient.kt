/*
 * Carries WebRTC signaling for AppRTC's SignalingEvents through a Firebase Realtime Database room
 * entry, where each offer, answer and ICE candidate is pushed as a child tagged with the sender's
 * uid. connectToRoom must be called first: it picks or creates the room entry, writes a
 * placeholder child "0", and only then starts a value listener. That listener reads the existing
 * entries once and reports them through onConnectedToRoom. After that read, a child listener
 * delivers only entries the other user adds later. The send methods and disconnect all act on
 * roomRef, which connectToRoom sets.
 */
package com.norleren.gl.radio

import android.util.Log
import com.droid.extensions.uithread.isUiThread
import com.droid.extensions.uithread.UiThread
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import com.norleren.gl.backend.DatabaseManager
import org.appspot.apprtc.AppRTCClient
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class FirebaseSignalingClient(private val events: AppRTCClient.SignalingEvents,
                              private val initiator: Boolean,
                              private val legacyRooms: Boolean) : AppRTCClient {

    private companion object {
        /**
         * Public STUN servers, used whenever iceServerList has not been set.
         */
        val defaultIceServers = listOf("stun:stun.l.google.com:19302",
                "stun:stun1.l.google.com:19302",
                "stun:stun2.l.google.com:19302",
                "stun:stun3.l.google.com:19302",
                "stun:stun4.l.google.com:19302")
                .map { PeerConnection.IceServer(it) }
    }

    /**
     * Key of the room entry this client uses: either the given url or the key made by push(). A
     * later connect reuses it when the parameters carry no url.
     */
    var roomUrl: String? = null
        private set
    var iceServerList: List<PeerConnection.IceServer>? = null
    /**
     * Entry that all signaling is read from and written to; while it is null, every call on it is
     * skipped.
     */
    private var roomRef: DatabaseReference? = null
    private var childListener: ChildEventListener? = null
    private var valueListener: ValueEventListener? = null
    /**
     * Set on every room read to whether that read held no ICE entries.
     */
    private var remoteIceEmpty = false

    /**
     * Read on first use and needs a signed-in Firebase user, since the !! throws otherwise. It
     * tags outgoing entries and lets the listeners drop this client's own entries.
     */
    private val uid by lazy {
        FirebaseAuth.getInstance().currentUser!!.uid
    }

    override fun connectToRoom(params: AppRTCClient.RoomConnectionParameters?) {
        params ?: return
        // Without a room id the method returns before any reference is assigned.
        roomRef = if (params.roomId == null) return else {
            DatabaseManager.getInstance().run {
                // Legacy mode, or a premium family (KGL.isPremium), uses "rooms"; otherwise
                // "rooms2" is used.
                if (legacyRooms || KGL.isPremium)
                    getReference("rooms/${params.roomId}") else getReference("rooms2/${params.roomId}")
            }
        }
        // With no url from the parameters or an earlier connect, push() creates a child with a
        // generated key. Otherwise the named child is joined, so url abc gives the child abc under
        // the room id.
        roomRef = if (params.roomUrl ?: roomUrl == null) roomRef?.push() else
            roomRef?.child(params.roomUrl ?: roomUrl!!)
        roomUrl = roomRef!!.key
        Log.e("FRTCC", "Room url $roomUrl")
        val valueEventListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                events.onChannelError(databaseError.message)
                roomRef?.keepSynced(false)
            }

            // Answers are deleted rather than collected. Example: children 0, ice A, offer B and
            // answer C delete C and report offer B with candidates [A]. Then 0, A, B and C are
            // passed as old keys, so the child listener skips them.
            override fun onDataChange(snapshot: DataSnapshot) {
                val iceList = arrayListOf<IceCandidate>()
                val offers = arrayListOf<SessionDescription>()
                snapshot.children.forEach {
                    // Child "0" is the placeholder entry written on connect
                    if (it.key == "0") return@forEach
                    val type = it.child("type").value as String
                    when (type) {
                        "ice" -> iceList.add(IceCandidate(it.child("sdpM").value as String,
                                (it.child("sdpI").value as Long).toInt(),
                                it.child("sdp").value as String))
                        "offer" -> offers.add(SessionDescription(SessionDescription.Type.OFFER,
                                it.child("description").value as String))
                        "answer" -> it.ref.removeValue()
                    }
                }
                remoteIceEmpty = iceList.isEmpty()
                Log.e("FRTCC", "Ices is empty == $remoteIceEmpty")
                Log.e("FRTCC", "Offers is empty == ${offers.isEmpty()}")
                // An initiator that sees no remote candidates yet keeps this listener attached and
                // waits for the next change.
                if (remoteIceEmpty && initiator) return
                val iceServers = this@FirebaseSignalingClient.iceServerList ?: defaultIceServers
                // remoteIceEmpty fills the initiator slot of SignalingParameters. Only the first
                // offer found is passed, and an empty candidate list becomes null.
                events.onConnectedToRoom(AppRTCClient.SignalingParameters(iceServers,
                        remoteIceEmpty,
                        null,
                        null,
                        null,
                        offers.firstOrNull(),
                        if (iceList.isEmpty()) null else iceList))
                // After one accepted read this listener is removed, so later entries reach only
                // the child listener.
                roomRef?.removeEventListener(this)
                attachChildListener(snapshot.children.map { it.key })
                roomRef?.keepSynced(false)
            }
        }
        valueListener = valueEventListener
        roomRef?.keepSynced(true)
        // The value listener starts only once the placeholder write completes, so its first read
        // already includes child 0.
        roomRef?.child("0")?.setValue(0) { _, _ -> roomRef?.addValueEventListener(valueEventListener) }
        // Deletes the whole room entry on the server if this client's connection drops.
        roomRef?.onDisconnect()?.removeValue()
    }

    // Database keys of the pushed local ICE candidates, by their SDP
    private val sentCandidates = hashMapOf<String, String>()

    /**
     * The key is recorded only after the write completes, so a removal requested before then
     * deletes nothing. A repeated sdp string overwrites the earlier key.
     */
    override fun sendLocalIceCandidate(candidate: IceCandidate) {
        roomRef?.push()
                ?.setValue(mapOf("type" to "ice",
                        "uid" to uid,
                        "sdp" to candidate.sdp,
                        "sdpM" to candidate.sdpMid,
                        "sdpI" to candidate.sdpMLineIndex)) { _, ref ->
                    sentCandidates[candidate.sdp] = ref.key
                }
    }

    // Children that already existed when the room was read are ignored
    private fun attachChildListener(oldKeys: List<String>) {
        // Kept so disconnect can remove it.
        childListener = roomRef?.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // Skips the placeholder, entries already handled by the room read, and entries
                // written by this uid.
                if (snapshot.key != "0" && snapshot.key !in oldKeys) {
                    if (snapshot.child("uid").value != uid) {
                        val type = snapshot.child("type").value as String
                        val deliver = Runnable {
                            when (type) {
                                "offer" -> events.onRemoteDescription(
                                        SessionDescription(SessionDescription.Type.OFFER,
                                                snapshot.child("description").value as String))
                                "answer" -> events.onRemoteDescription(
                                        SessionDescription(SessionDescription.Type.ANSWER,
                                                snapshot.child("description").value as String))
                                "ice" -> events.onRemoteIceCandidate(
                                        IceCandidate(
                                        snapshot.child("sdpM").value as String,
                                        (snapshot.child("sdpI").value as Long).toInt(),
                                        snapshot.child("sdp").value as String))
                            }
                        }
                        // Added entries reach events on the UI thread: directly when already on
                        // it, otherwise posted to UiThread.handler.
                        if (isUiThread)
                            deliver.run()
                        else
                            UiThread.handler.post(deliver)
                    }
                }
            }

            // Unlike onChildAdded, this checks neither old keys nor the thread. Removal of any of
            // the other user's ICE entries, including ones from the first read, is reported on the
            // listener's callback thread.
            override fun onChildRemoved(snapshot: DataSnapshot) {
                if (snapshot.key == "0") return
                if (snapshot.child("type").value as String == "ice") {
                    if (snapshot.child("uid").value == uid) return
                    events.onRemoteIceCandidatesRemoved(arrayOf<IceCandidate>(
                            IceCandidate(snapshot.child("sdpM").value as String,
                                    (snapshot.child("sdpI").value as Long).toInt(),
                                    snapshot.child("sdp").value as String)))
                }
            }
        })
    }

    /**
     * canonicalForm gives the lower-case type, matching the offer and answer strings the listeners
     * compare against.
     */
    override fun sendOfferSdp(sdp: SessionDescription) {
        roomRef?.push()?.setValue(mapOf("uid" to uid,
                "type" to sdp.type.canonicalForm(),
                "description" to sdp.description))
    }

    /**
     * Only candidates whose push completed have a recorded key; the rest are skipped.
     */
    override fun sendLocalIceCandidateRemovals(candidates: Array<out IceCandidate>) {
        candidates.forEach {
            sentCandidates[it.sdp]?.also { key -> roomRef?.child(key)?.removeValue() }
        }
    }

    override fun sendAnswerSdp(sdp: SessionDescription) {
        roomRef?.push()?.setValue(mapOf("uid" to uid,
                "type" to sdp.type.canonicalForm(),
                "description" to sdp.description))
    }

    /**
     * Removing the room entry deletes every signaling child under it, which any client still
     * listening there sees as removals.
     */
    override fun disconnect() {
        childListener?.apply { roomRef?.removeEventListener(this) }
        // The value listener is still attached when no snapshot was accepted yet
        valueListener?.apply { roomRef?.removeEventListener(this) }
        roomRef?.keepSynced(false)
        roomRef?.removeValue()
    }
}
