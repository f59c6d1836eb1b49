package com.norleren.gl

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Test helpers: the app as the phone runs it (KGL, then activities started the way the app starts them). */
object Screens {
    val app: KGL get() = RuntimeEnvironment.getApplication() as KGL

    /** Starts the activity an intent names, through its whole start (create, start, resume, visible). */
    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** The activity the app asked to start last, started; null if it started none. */
    fun <T : Activity> next(): T? = shadowOf(app).nextStartedActivity?.let { start<T>(it) }

    /** The texts a person sees on the screen: every shown TextView's text and hint, in layout order. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) (v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.toString())?.let { out += it }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Runs the main thread until [condition] holds, [seconds] at most: work on other threads posts back to it. */
    fun waitFor(what: String, seconds: Int, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The java.util.Timer threads alive now: a timer that is done with its work leaves none. */
    fun timerThreads(): Set<Thread> = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()

    /** What the database holds under ref, read once (the answer comes on the main thread); null if the read is refused. */
    fun snapshot(ref: DatabaseReference): DataSnapshot? {
        var read: DataSnapshot? = null
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) { read = snapshot }
            override fun onCancelled(error: DatabaseError?) {}
        })
        ShadowLooper.idleMainLooper()
        return read
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
