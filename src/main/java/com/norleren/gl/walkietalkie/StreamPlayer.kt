package com.norleren.gl.walkietalkie

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays one voice message received over a walkie-talkie link. The peer opens it with "record",
 * sends the audio as binary chunks ([enqueue]) and closes it with "play" ([stopAfterDelay]). Chunks
 * are raw PCM in the format WalkieTalkieManager records ([SAMPLE_RATE], 16 bit, mono). Chunks that
 * arrive before [play] wait in the queue, so a message queued behind another one is heard whole.
 */
class StreamPlayer {
    private val chunks = LinkedBlockingQueue<ByteArray>()
    @Volatile
    private var ended = false
    @Volatile
    private var stopped = false
    private var thread: Thread? = null

    fun enqueue(chunk: ByteArray) {
        if (ended || chunk.isEmpty()) return
        chunks.put(chunk)
    }

    /**
     * The message is complete: what is queued still plays, and the track stops once its buffer
     * has played out.
     */
    fun stopAfterDelay() {
        ended = true
        chunks.put(END)
    }

    /** Drops what is left and stops at once (walkie-talkie switched off). */
    fun stop() {
        stopped = true
        ended = true
        chunks.clear()
        chunks.put(END)
    }

    /** Starts playback on its own thread; [onFinished] runs on that thread when the message is over. */
    @Synchronized
    fun play(onFinished: () -> Unit) {
        if (thread != null) return
        thread = Thread({
            try {
                playQueued()
            } catch (e: RuntimeException) {
                Log.e("StreamPlayer", "Playback failed", e)
            } finally {
                onFinished()
            }
        }, "StreamPlayer").apply { start() }
    }

    private fun playQueued() {
        if (stopped) return
        val minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
        val bufferSize = Math.max(minBuffer, BYTES_PER_SECOND / 4)
        val track = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM)
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            Log.e("StreamPlayer", "AudioTrack could not be initialised")
            return
        }
        var written = 0L
        try {
            track.play()
            while (!stopped) {
                // A peer that goes silent mid-message (link lost) ends the message after a while.
                val chunk = chunks.poll(STALL_TIMEOUT_MS, TimeUnit.MILLISECONDS) ?: break
                if (chunk === END) break
                var offset = 0
                while (offset < chunk.size && !stopped) {
                    val n = track.write(chunk, offset, chunk.size - offset)
                    if (n <= 0) break
                    offset += n
                }
                written += offset
            }
            if (!stopped) {
                // In stream mode stop() lets the written data play out; release waits for that.
                track.stop()
                val buffered = Math.min(written, bufferSize.toLong())
                Thread.sleep(buffered * 1000 / BYTES_PER_SECOND)
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            if (stopped) track.pause()
            track.release()
        }
    }

    companion object {
        /** Format of the voice messages: 16 kHz, 16 bit PCM, mono (the recorder uses the same). */
        const val SAMPLE_RATE = 16000
        const val BYTES_PER_SECOND = SAMPLE_RATE * 2
        private const val STALL_TIMEOUT_MS = 5000L
        /** Marks the end of the queue; [enqueue] never queues an empty chunk. */
        private val END = ByteArray(0)
    }
}
