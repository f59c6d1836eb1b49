package com.norleren.gl.walkietalkie

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.Log
import com.droid.extensions.time.now
import com.norleren.gl.KGL
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Member
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

/**
 * The walkie-talkie of this device: one [WalkieTalkieConnection] per family member (by member id),
 * push-to-talk recording sent over them, and one voice message played at a time.
 *
 * The walkie-talkie is premium ([KGL.isPremium]) and can be switched off in the settings
 * ([UserData.wtEnabled]); a member is talked to when their phone runs Android with the walkie-talkie
 * on and their channel is open in the family bar (not in [UserData.disabledPeers]). The side that
 * opens a connection creates the room and invites the member with ActionPush(WALKIE_ROOM, room) (see
 * WalkieTalkieConnection); the member's phone joins it through [onRoomInvite]. On API 26 and up
 * [WTService] keeps the app in the foreground while connections live. Links with no traffic for
 * [IDLE_MILLIS] are closed.
 */
object WalkieTalkieManager {
    private val open = ConcurrentHashMap<String, WalkieTalkieConnection>()

    /** The live connections by member id. WalkieTalkieConnection.disconnect removes its own entry. */
    val connections: Map<String, WalkieTalkieConnection>
        get() = open

    private val handler = Handler(Looper.getMainLooper())

    /** Time of the last voice or message sent or received. */
    @Volatile
    private var lastActivityTime = 0L

    /** Called by the connections on every message received. */
    fun setLastActivity(time: Long) {
        lastActivityTime = time
    }

    /** Set while [stop] closes everything, so closing connections do not try to re-send. */
    @Volatile
    private var stopping = false

    // ---- playback: one message at a time, in arrival order; none while this side talks ----

    private val playQueue = LinkedList<StreamPlayer>()
    private var playing: StreamPlayer? = null

    /** Plays [player] now, or after the messages before it (and after this side stops talking). */
    fun playOrQueue(player: StreamPlayer) {
        lastActivityTime = now()
        synchronized(playQueue) {
            playQueue.add(player)
        }
        playNext()
    }

    private fun playNext() {
        val next = synchronized(playQueue) {
            if (playing != null || talk != null) return
            playQueue.poll()?.also { playing = it } ?: return
        }
        next.play {
            synchronized(playQueue) {
                if (playing === next) playing = null
            }
            lastActivityTime = now()
            playNext()
        }
    }

    // ---- connections ----

    private fun app(): KGL? = KGL.appRef?.get()

    /** Premium, and the walkie-talkie is on in this phone's settings. */
    private fun isAllowed(): Boolean = KGL.isPremium && UserData.wtEnabled

    /** [member] is someone else in the family whose walkie-talkie is on and whose channel is open here. */
    private fun isPeer(app: KGL, member: Member): Boolean {
        val id = member.id ?: return false
        return id != app.userId && member.isAndroid && member.isWtEnabled && id !in UserData.disabledPeers
    }

    /** The members push-to-talk speaks to. */
    private fun peers(app: KGL): List<Member> =
            if (app.familyState < 0) emptyList() else app.family.members.values.filter { isPeer(app, it) }

    private fun connect(app: KGL, member: Member, roomName: String?): WalkieTalkieConnection {
        val connection = WalkieTalkieConnection(member, app, roomName)
        open[member.id!!] = connection
        startService(app)
        scheduleIdleCheck()
        connection.start()
        return connection
    }

    /** Opens the channel to [member] (live watch), unless it is open already. */
    fun openChannel(member: Member) {
        val app = app() ?: return
        if (!isAllowed() || !isPeer(app, member)) return
        lastActivityTime = now()
        if (open[member.id!!] == null) connect(app, member, null)
    }

    /**
     * ActionPush WALKIE_ROOM from [senderId]: join the room [roomUrl] that member opened for this phone.
     * If both phones opened a room for each other at once, the one with the smaller user id keeps
     * its own and the other joins it.
     */
    fun onRoomInvite(senderId: String, roomUrl: String) {
        val app = app() ?: return
        if (app.familyState < 0) return
        if (!isAllowed()) {
            Log.i("WalkieTalkieManager", "Walkie-talkie off or not premium: invite from $senderId ignored")
            return
        }
        val member = app.family[senderId]
        if (member == null || !isPeer(app, member)) {
            Log.i("WalkieTalkieManager", "Channel to $senderId is closed: invite ignored")
            return
        }
        lastActivityTime = now()
        val existing = open[senderId]
        when {
            existing == null -> connect(app, member, roomUrl)
            // The same invite again (the peer re-sends it while waiting): already joining it.
            existing.roomName == roomUrl -> Unit
            existing.roomName == null && app.userId < senderId -> Log.i("WalkieTalkieManager", "Both opened a room; $senderId joins ours")
            else -> {
                existing.roomName = roomUrl
                existing.start()
            }
        }
    }

    /** Closes every connection and stops recording and playback (walkie-talkie switched off). */
    fun stop() {
        stopping = true
        try {
            stopTalking()
            for (connection in open.values.toList()) connection.disconnect()
            open.clear()
            synchronized(playQueue) {
                playing?.stop()
                playing = null
                playQueue.forEach { it.stop() }
                playQueue.clear()
            }
            fileTargets.clear()
            resends.clear()
            handler.removeCallbacks(idleCheck)
            app()?.let { it.stopService(Intent(it, WTService::class.java)) }
        } finally {
            stopping = false
        }
    }

    private fun startService(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, WTService::class.java))
        } catch (e: IllegalStateException) {
            // Android 12+ refuses foreground starts from the background; the links still work
            // while the process lives.
            Log.w("WalkieTalkieManager", "WTService not started", e)
        }
    }

    private val idleCheck = object : Runnable {
        override fun run() {
            if (open.isEmpty()) return
            val busy = talk != null || synchronized(playQueue) { playing != null }
            if (!busy && now() - lastActivityTime >= IDLE_MILLIS) {
                Log.i("WalkieTalkieManager", "No walkie-talkie traffic: closing the links")
                stop()
            } else {
                handler.postDelayed(this, IDLE_CHECK_MILLIS)
            }
        }
    }

    private fun scheduleIdleCheck() {
        handler.removeCallbacks(idleCheck)
        handler.postDelayed(idleCheck, IDLE_CHECK_MILLIS)
    }

    // ---- voice files: a message recorded for members whose link had to be opened first ----

    /** File path → ids of the members it is for. */
    private val fileTargets = ConcurrentHashMap<String, Set<String>>()
    /** File path → how often it was handed to a new connection after one failed. */
    private val resends = ConcurrentHashMap<String, Int>()

    /**
     * A connection closed before it could send [file]: the members it was for who have no link now
     * get it over a new one, at most [MAX_RESENDS] times.
     */
    fun resendFile(file: File) {
        if (stopping || !file.exists()) return
        val targets = fileTargets[file.path] ?: return
        val attempt = (resends[file.path] ?: 0) + 1
        if (attempt > MAX_RESENDS) {
            Log.w("WalkieTalkieManager", "Voice message not delivered: ${file.name}")
            fileTargets.remove(file.path)
            resends.remove(file.path)
            return
        }
        resends[file.path] = attempt
        val lost = targets.filter { open[it] == null }
        if (lost.isEmpty()) return
        handler.post {
            val app = app() ?: return@post
            if (!isAllowed() || app.familyState < 0) return@post
            for (id in lost) {
                val member = app.family[id] ?: continue
                if (!isPeer(app, member)) continue
                (open[id] ?: connect(app, member, null)).sendFile(file)
            }
        }
    }

    // ---- push-to-talk ----

    @Volatile
    private var talk: Talk? = null

    /**
     * Push-to-talk pressed: records the microphone and sends it to every member whose channel is
     * open. Open links get it live; members without a link get a link opened and the recording
     * as a file when it is done. False when nothing can be recorded or nobody can hear it.
     */
    fun startTalking(ctx: Context): Boolean {
        if (talk != null) return true
        if (!isAllowed()) return false
        val app = app() ?: ctx.applicationContext as? KGL ?: return false
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        val members = peers(app)
        if (members.isEmpty()) return false
        val live = ArrayList<WalkieTalkieConnection>()
        val fresh = ArrayList<WalkieTalkieConnection>()
        for (member in members) {
            val existing = open[member.id!!]
            if (existing != null) live.add(existing) else fresh.add(connect(app, member, null))
        }
        val dir = File(app.cacheDir, "walkie")
        dir.mkdirs()
        // Recordings older than an hour were sent or given up.
        dir.listFiles()?.filter { now() - it.lastModified() > FILE_KEEP_MILLIS && fileTargets[it.path] == null }?.forEach { it.delete() }
        lastActivityTime = now()
        talk = Talk(live, fresh, File(dir, "${now()}.pcm")).apply { start() }
        return true
    }

    /** Push-to-talk released: the message ends and is delivered. */
    fun stopTalking() {
        val current = talk ?: return
        current.finish()
        lastActivityTime = now()
    }

    private class Talk(private val live: List<WalkieTalkieConnection>,
                       private val fresh: List<WalkieTalkieConnection>,
                       private val file: File) : Thread("WalkieTalkieRecorder") {
        @Volatile
        private var recording = true

        fun finish() {
            recording = false
        }

        override fun run() {
            var sent = 0L
            try {
                sent = record()
            } catch (e: RuntimeException) {
                Log.e("WalkieTalkieManager", "Recording failed", e)
            } catch (e: IOException) {
                Log.e("WalkieTalkieManager", "Recording not saved", e)
            } finally {
                if (sent > 0) {
                    for (connection in live) connection.sendData(null, false, true)
                    if (fresh.isNotEmpty()) {
                        fileTargets[file.path] = fresh.map { it.member.id!! }.toSet()
                        for (connection in fresh) connection.sendFile(file)
                    } else {
                        file.delete()
                    }
                } else {
                    file.delete()
                }
                handler.post {
                    if (talk === this) talk = null
                    playNext()
                }
            }
        }

        /** Records until [finish]; returns the number of bytes recorded. */
        private fun record(): Long {
            val minBuffer = AudioRecord.getMinBufferSize(StreamPlayer.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT)
            if (minBuffer <= 0) return 0
            val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, StreamPlayer.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_BYTES * 2))
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                recorder.release()
                return 0
            }
            var total = 0L
            try {
                recorder.startRecording()
                FileOutputStream(file).use { out ->
                    val buffer = ByteArray(CHUNK_BYTES)
                    while (recording) {
                        val n = recorder.read(buffer, 0, buffer.size)
                        if (n < 0) break
                        if (n == 0) {
                            Thread.sleep(CHUNK_MILLIS)
                            continue
                        }
                        val chunk = buffer.copyOf(n)
                        // The first chunk opens the message on the other side ("record").
                        for (connection in live) connection.sendData(chunk, total == 0L, false)
                        out.write(chunk)
                        total += n
                        lastActivityTime = now()
                    }
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop()
                recorder.release()
            }
            return total
        }
    }

    /** A link with no traffic for this long is closed. */
    private const val IDLE_MILLIS = 5 * 60 * 1000L
    private const val IDLE_CHECK_MILLIS = 60 * 1000L
    private const val MAX_RESENDS = 2
    private const val FILE_KEEP_MILLIS = 60 * 60 * 1000L
    /** 100 ms of audio per chunk. */
    private const val CHUNK_MILLIS = 100L
    private const val CHUNK_BYTES = StreamPlayer.BYTES_PER_SECOND / 10
}
