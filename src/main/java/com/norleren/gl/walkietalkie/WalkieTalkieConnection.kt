/*
 * Connects the device to one member over WebRTC, using a Firebase signaling client to join a room
 * and exchange SDP and ICE candidates, then carries push-to-talk audio, JSON messages and recorded
 * files over a data channel. start() fetches ICE servers when needed, builds the peer connection
 * and joins the room. The signaling callbacks then drive the offer/answer exchange, and the ICE
 * and data channel callbacks decide when queued audio or a pending file can go out. Outgoing voice
 * streams are framed by the text markers "record" and "play", which onMessage mirrors by creating
 * and ending a StreamPlayer. disconnect() tears everything down, removes this connection from
 * WalkieTalkieManager.connections and hands any unsent file back to the manager.
 */
package com.norleren.gl.walkietalkie

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Log
import com.droid.extensions.time.now
import com.norleren.gl.backend.ActionPush
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Member
import com.norleren.gl.radio.FirebaseSignalingClient
import com.norleren.gl.radio.TurnServerProvider
import com.norleren.gl.session.getKglFromContext
import org.appspot.apprtc.AppRTCAudioManager
import org.appspot.apprtc.AppRTCClient
import org.appspot.apprtc.PeerConnectionClient
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.stopService
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.StatsReport
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

class WalkieTalkieConnection(
    val member: Member,
    private val context: Context,
    var roomName: String? = null
) : AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents, DataChannel.Observer {
    /**
     * Assigned in start() before createJoinParams() reads it, so joining a room before start()
     * would throw on the uninitialized lateinit.
     */
    private lateinit var roomId: String
    private var firebaseClient: FirebaseSignalingClient? = null
    private var peerConnection = PeerConnectionClient()


    private var callConnected = false
    /**
     * Set by onIceConnected and cleared by onIceDisconnected and disconnect(); every send path
     * checks it, and start() does nothing while it is true.
     */
    private var iceConnected = false
    /**
     * Room parameters from onConnectedToRoom; their initiator flag decides whether a local
     * description goes out as offer or answer, and whether a remote description triggers an
     * answer.
     */
    private var signalParams: AppRTCClient.SignalingParameters? = null


    /**
     * Stays null unless UserData.useTurn is set, in which case start() fetches it before building
     * anything.
     */
    private var iceServers: List<PeerConnection.IceServer>? = null

    /**
     * Set when a file send begins or is deferred, and cleared only after the closing "play" marker
     * was accepted; onStateChange retries it, and disconnect() passes it to
     * WalkieTalkieManager.resendFile.
     */
    private var pendingFile: File? = null
    /**
     * The channel reported by the data channel callback, observed by this object; isChannelOpen()
     * checks its state.
     */
    private var dataChannel: DataChannel? = null

    /**
     * False until the first onConnectedToRoom, so a send that fails before joining never pushes;
     * afterwards, sends made without ICE push the member again.
     */
    private var pushNeeded = false

    /**
     * Player for the incoming stream between a "record" and a "play" marker; binary data arriving
     * outside that window is dropped.
     */
    private var player: StreamPlayer? = null

    /**
     * Outgoing voice buffers in order; a buffer leaves the head only after the channel accepted
     * it, so a failed send is retried first on the next flush.
     */
    private val sendQueue = ConcurrentLinkedQueue<DataChannel.Buffer>()

    private val audioMan: AppRTCAudioManager by lazy { AppRTCAudioManager.create(context) }

    /**
     * Installed as the global default handler by start(); it logs the throwable and forwards it.
     * `previous` is read when the object is first referenced as the setter's argument, before the
     * setter runs, so it holds the earlier handler rather than this one, even across repeated
     * start() calls.
     */
    private object ExceptionHandler : Thread.UncaughtExceptionHandler {
        // The handler in place before (the platform's), which ends the app as a crash should
        private val previous = Thread.getDefaultUncaughtExceptionHandler()

        override fun uncaughtException(t: Thread, e: Throwable) {
            Log.wtf("WTConnection", e)
            e.printStackTrace()
            previous?.uncaughtException(t, e)
        }
    }

    /**
     * Runs in two passes when TURN is used. The first pass fetches the ICE servers and returns,
     * and the callback calls start() again on the UI thread with iceServers filled in.
     */
    fun start() {
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler)
        Log.e("WTConnection", "onStartCommand")
        if (!iceConnected) {
            if (iceServers == null && UserData.useTurn) {

                TurnServerProvider.fetchIceServers { iceServers ->
                    this.iceServers = iceServers

                    context.runOnUiThread {
                        start()
                    }
                }

                return
            }
            // With no roomName the local user's id names the room, so this side hosts it; with a
            // roomName the member's id is used, and member.id must be non-null.
            roomId = if (roomName == null) context.getKglFromContext().userId else member.id!!

            // An existing client for another room is disconnected and recreated. A client for the
            // same room is kept, and the room is not joined again.
            var sameRoom = false
            if (firebaseClient != null) {
                if (firebaseClient!!.roomUrl != roomName) {
                    Log.e("WTConnection", "Disconnect from room")
                    firebaseClient!!.disconnect()
                    firebaseClient = null
                } else {
                    sameRoom = true
                }
            }

            // A fresh peer connection is built on every pass. Its callback stores the remote data
            // channel and registers this object, so onStateChange and onMessage start firing for
            // it.
            peerConnection = PeerConnectionClient()
            peerConnection.dataChannelCallback = object : PeerConnectionClient.DataChannelCallback {
                override fun onDataChannel(channel: DataChannel) {
                    dataChannel = channel
                    channel.registerObserver(this@WalkieTalkieConnection)
                }
            }
            peerConnection.createPeerConnectionFactory(context, createPeerParams(), this)
            context.runOnUiThread { audioMan.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) }
            // Audio and video tracks are switched off; all traffic, voice included, goes over the
            // data channel.
            peerConnection.setAudioEnabled(false)
            peerConnection.setVideoEnabled(false)

            if (firebaseClient == null) {
                firebaseClient = FirebaseSignalingClient(this, roomName != null, false)
            }
            // Set on a reused client too, so it gets the servers from the latest fetch.
            firebaseClient!!.iceServerList = iceServers

            if (!sameRoom) {
                firebaseClient!!.connectToRoom(createJoinParams())
            }
        }
    }

    /**
     * Sends only when the channel is open and ICE is connected; otherwise the file becomes
     * pendingFile and, without ICE after room setup, the member is pushed.
     */
    fun sendFile(file: File) {
        Log.e("WTConnection", "Sending to " + member.name)
        if (isChannelOpen() && iceConnected) {
            // On a background thread, after a 1 s wait, it sends "record", then the file in binary
            // chunks of up to 65536 bytes, then "play". A 150000-byte file goes out as 65536,
            // 65536 and 18928 bytes before read returns -1.
            doAsync {
                Thread.sleep(1000)
                Log.e("WTConnection", "Started to send file")
                // kept until it is sent whole, so that a disconnect hands it on
                pendingFile = file
                val sent = FileInputStream(file).use { fis ->
                    Log.e("WTConnection", "File opened")
                    val buffer = ByteArray(65536)
                    peerConnection.dataChannel?.let {
                        val buff = DataChannel.Buffer(ByteBuffer.wrap("record".toByteArray()), false)
                        it.send(buff)
                    }
                    var channel: DataChannel? = null
                    while (true) {
                        val read = fis.read(buffer)
                        channel = peerConnection.dataChannel
                        // Stops at end of file, or when the peer connection no longer exposes a
                        // data channel.
                        if (channel == null || read <= 0) {
                            break
                        }
                        val buff = DataChannel.Buffer(ByteBuffer.wrap(buffer, 0, read), true)
                        // A rejected chunk nulls channel, so "play" is skipped and `sent` stays
                        // null, which keeps the file pending.
                        if (!channel.send(buff)) { channel = null; break }
                        Log.e("WTConnection", "Send part with length $read")
                    }
                    channel?.let {
                        val buff = DataChannel.Buffer(ByteBuffer.wrap("play".toByteArray()), false)
                        it.send(buff)
                    }
                }
                // `sent` is the result of sending "play": true only if the whole stream, marker
                // included, was accepted.
                if (sent == true) pendingFile = null

                Log.e("WTConnection", "Sending finished")
            }
        } else {
            // keep the file until the data channel opens
            pendingFile = file
            if(iceConnected) {
                Log.e("WTConnection", "Data channel is not ready yet")
            } else {
                Log.e("WTConnection", "No connection with remote peer")
                if(pushNeeded) {
                    sendPush()
                }
            }
        }
    }

    /**
     * Any signaling channel error ends the connection.
     */
    override fun onChannelError(description: String) {
        Log.e("WTConnection", description)
        disconnect()
    }

    /**
     * Creates the peer connection from the room parameters. The initiator makes an offer.
     * Otherwise an offer already stored in the room is applied and answered, or, if there is none,
     * onRemoteDescription answers later; candidates stored in the room are added as well.
     */
    private fun applySignalParams(params: AppRTCClient.SignalingParameters) {
        signalParams = params
        peerConnection.createPeerConnection(null, null, params)

        if (params.initiator) {
            logError("Creating OFFER...")
            peerConnection.createOffer()
        } else {
            if (params.offerSdp != null) {
                peerConnection.setRemoteDescription(params.offerSdp)
                logError("Creating ANSWER...")
                peerConnection.createAnswer()
            }
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (iceCandidate in params.iceCandidates) {
                    peerConnection.addRemoteIceCandidate(iceCandidate)
                }
            }
        }
    }


    /**
     * Only the initiator pushes the member on joining; pushNeeded is set either way, so later
     * failed sends may push.
     */
    override fun onConnectedToRoom(params: AppRTCClient.SignalingParameters) {
        context.runOnUiThread {
            applySignalParams(params)

            if (params.initiator) {
                sendPush()
            } else {
                Log.e("WTConnection", "Is not initiator, push not sent")
            }

            pushNeeded = true
        }
    }


    override fun onRemoteIceCandidate(candidate: IceCandidate) {
        peerConnection.addRemoteIceCandidate(candidate)
    }

    /**
     * A non-initiator answers the offer. An initiator receiving the answer only applies it, as
     * does anyone before signalParams is set.
     */
    override fun onRemoteDescription(sdp: SessionDescription) {
        context.runOnUiThread {
            peerConnection.setRemoteDescription(sdp)
            if (signalParams != null && !signalParams!!.initiator) {
                logError("Creating ANSWER...")
                peerConnection.createAnswer()
            }
        }
    }

    override fun onRemoteIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
        peerConnection.removeRemoteIceCandidates(candidates)
    }

    override fun onPeerConnectionStatsReady(reports: Array<out StatsReport>?) {}

    /**
     * Returns sendMessage's delivery result.
     */
    fun sendJson(message: JSONObject) = sendMessage(message.toString())



    override fun onPeerConnectionError(errorMessage: String?) {
        Log.e("WTConnection", "PeerConnection error: " + errorMessage)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        firebaseClient?.sendLocalIceCandidate(candidate)
        Log.e("WTConnection", "Received ice candidate")
    }

    /**
     * With no signalParams yet the description is sent as an answer.
     */
    override fun onLocalDescription(sdp: SessionDescription) {
        if (signalParams != null && signalParams!!.initiator) {
            firebaseClient?.sendOfferSdp(sdp)
        } else {
            firebaseClient?.sendAnswerSdp(sdp)
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
        firebaseClient?.sendLocalIceCandidateRemovals(candidates)
    }

    /**
     * Hops to the UI thread before tearing down, like the other disconnect paths.
     */
    override fun onChannelClose() {
        context.runOnUiThread {
            logError("Remote end hung up; dropping PeerConnection")
            disconnect()
        }
    }

    /**
     * Not queued: it returns false when ICE is down, when no data channel exists, or when the
     * channel rejects the buffer.
     */
    fun sendMessage(message: String): Boolean {
        var delivered = false

        if (iceConnected) {
            Log.wtf("WTConnection sending", message + " to " +member.name)
            peerConnection.dataChannel?.let {
                val buff = DataChannel.Buffer(ByteBuffer.wrap(message.toByteArray()), false)
                delivered = it.send(buff)
                Log.wtf("WTConnection", delivered.toString())
            }
        }

        return delivered
    }

    /**
     * Needs firebaseClient and its roomUrl set, or it throws; the push carries the room url to
     * member.id.
     */
    private fun sendPush() {
        ActionPush(ActionPush.WALKIE_ROOM, firebaseClient!!.roomUrl!!).send(member.id)
    }

    /**
     * Closes the peer and the signaling, then removes this entry from the manager's map. A pending
     * file is handed to the manager instead of stopping the service; on Android O and later, the
     * service stops only when no connections remain.
     */
    fun disconnect() {
        peerConnection.close()
        firebaseClient?.disconnect()

        iceConnected = false

        (WalkieTalkieManager.connections as MutableMap<String, WalkieTalkieConnection>).remove(member.id)
        if (pendingFile != null) {
            WalkieTalkieManager.resendFile(pendingFile!!)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WalkieTalkieManager.connections.isEmpty()) {
            context.stopService<WTService>()
        }
    }

    /**
     * The flag is set on the calling thread; only the call-state check goes to the UI thread.
     */
    override fun onIceConnected() {
        Log.wtf("WTConnection", "ICE CONNECTED")
        iceConnected = true

        context.runOnUiThread {
            warnIfCallEnded()
        }
    }

    override fun onIceDisconnected() {
        Log.wtf("WTConnection", "ICE DISCONNECTED")
        iceConnected = false
        context.runOnUiThread {
            logError("ICE disconnected")
            disconnect()
        }
    }

    override fun onPeerConnectionClosed() {}


    override fun onBufferedAmountChange(previousAmount: Long) {

    }

    @SuppressLint("NewApi")
    override fun onMessage(buff: DataChannel.Buffer) {
        WalkieTalkieManager.setLastActivity(now())

        val data = ByteArray(buff.data.capacity())
        buff.data.get(data)

        val text = String(data)


        if (buff.binary) {
            Log.wtf("WTConnection", "Received binary " + data.size)
            player?.enqueue(data)
        } else {
            Log.wtf("WTConnection", "Received \"$text\" over data channel")
            if(text.first() == '{') {
                try {
                    val json = JSONObject(text)
                    if (json.has("type")) {
                        when (json.getString("type")) {
                            "location" -> {
                                member.update(json)
                            }
                            else -> {
                                Log.wtf("Unknown object type", json.getString("type"))
                            }
                        }
                    } else {
                        // a message without a type is a push action
                        val id = json.getString("id")
                        val type = json.getInt("t")
                        val value = json.getString("v")

                        ActionPush(id, type, value).execute(context, true)
                    }
                } catch (e: Exception) {
                    Log.wtf("WTConnection", e)
                }
            } else {
                // Only the first word counts: "record" starts a player queued through the manager,
                // "play" lets it stop after a delay, and any other word is ignored.
                val messageParts = text.split(' ')
                when (messageParts[0]) {
                    "record" -> {
                        player = StreamPlayer()
                        WalkieTalkieManager.playOrQueue(player!!)
                    }
                    "play" -> {
                        player?.stopAfterDelay()
                        player = null
                    }
                }
            }
        }
    }

    /**
     * Both the observed channel must be OPEN and the peer connection must expose its own data
     * channel.
     */
    private fun isChannelOpen():Boolean {
        return dataChannel?.state()==DataChannel.State.OPEN && peerConnection.dataChannel != null
    }
    /**
     * When the channel opens, a deferred file is sent first and the voice queue is flushed after
     * it.
     */
    override fun onStateChange() {
        if(isChannelOpen()) {
            if (pendingFile != null) {
                sendFile(pendingFile!!)
            }

            flushSendQueue()
        }
    }

    /**
     * Sends from the head until the queue empties or the channel rejects a buffer; the rejected
     * buffer stays at the head.
     */
    private fun flushSendQueue() {
        if(isChannelOpen() && iceConnected) {
            var buffer = sendQueue.peek()
            peerConnection.dataChannel?.let {
                while (buffer != null && it.send(buffer)) {
                    sendQueue.remove()
                    buffer = sendQueue.peek()
                }
            }
        } else {
            if(iceConnected) {
                Log.e("WTConnection", "Data channel is not ready yet")
            } else {
                Log.e("WTConnection", "No connection with remote peer")
            }
        }
    }

    private fun warnIfCallEnded() {
        if (callConnected) {
            Log.w("WTConnection", "Call is connected in closed or error state")
        }
    }

    private fun logError(error: String) {
        Log.e("WTConnection", error)
    }

    /**
     * A start chunk queues "record" and then the chunk, a middle chunk queues only itself, and an
     * end chunk or null queues "play" alone, so any data passed with endStream is not sent.
     * Buffers are queued even while offline, and the first chunk of a stream may push the member.
     */
    fun sendData(chunk: ByteArray?, startStream: Boolean, endStream: Boolean) {
        // "record" opens a voice stream on the peer, "play" ends it
        if(endStream || chunk == null) {
            sendQueue.add(DataChannel.Buffer(ByteBuffer.wrap("play".toByteArray()), false))
        } else {
            if(startStream) {
                if(!isChannelOpen() || !iceConnected) {
                    if(iceConnected) {
                        Log.e("WTConnection", "Data channel is not ready yet")
                    } else {
                        Log.e("WTConnection", "No connection with remote peer")
                        if(pushNeeded) {
                            sendPush()
                        }
                    }
                }

                sendQueue.add(DataChannel.Buffer(ByteBuffer.wrap("record".toByteArray()), false))
            }

            sendQueue.add(DataChannel.Buffer(ByteBuffer.wrap(chunk), true))
        }

        flushSendQueue()
    }


    /**
     * Joins roomName under the roomId computed in start().
     */
    private fun createJoinParams() = AppRTCClient.RoomConnectionParameters(roomName, roomId, false)

    /**
     * Positional peer parameters; the final DataChannelParameters request a data channel with the
     * "SCTP" protocol string, the channel all traffic in this class uses.
     */
    private fun createPeerParams() = PeerConnectionClient.PeerConnectionParameters(
        false,
        false,
        false,
        0,
        0,
        0,
        0,
        "VP8",
        true,
        false,
        0,
        "",
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        PeerConnectionClient.DataChannelParameters(true, 3000, -1, "SCTP", false, -1)
    )

    companion object

}
