package com.norleren.gl.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.*
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.*
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.*
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import gl.kid.alert.R
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.util.UUID

/** The family of issue 11's tests: made through the app's own family screen, members added as the server would. */
object Fam {
    val db: DatabaseReference get() = DatabaseManager.reference

    /** Signs in and creates a family as a parent (or a kid) on the family screen; returns its key. */
    fun enter(kid: Boolean = false): String {
        val app = Screens.app
        DatabaseManager.selectDatabase(-1)
        UserData.clear() // a fresh install: settings left by other tests' apps are gone
        KGL.memberWatchers.clear() // a fresh process: no watchers left from other tests' apps
        app.user.id = FirebaseAuth.getInstance().signInAnonymously().result!!.user!!.uid
        app.familyState = -1
        val screen = Fam.open<FamilyActivity>()
        click(screen, app.getString(if (kid) R.string.role_kid else R.string.role_parent))
        click(screen, app.getString(R.string.create_family))
        shadowOf(app).nextStartedActivity
        return app.familyKey
    }

    /** Another phone joins the family: its record, then its membership. Returns its id. */
    fun join(key: String, name: String, pushId: String? = UUID.randomUUID().toString(), prefix: String = "m"): String {
        val id = prefix + UUID.randomUUID().toString().replace("-", "")
        db.child("users").child(id).setValue(mapOf("id" to id, "name" to name, "famKey" to key, "pushId" to pushId))
        db.child("families").child(key).child("members2").child(id).setValue(true)
        idle()
        return id
    }

    /** A photo of one colour, uploaded where a member's phone puts its avatar. */
    fun uploadPhoto(key: String, id: String, color: Int) {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com").child(key).child(id).putBytes(bytes)
        idle()
    }

    /** Starts a screen as the app does, with an intent naming it. */
    inline fun <reified T : Activity> open(): T = Screens.start(Intent(Screens.app, T::class.java))

    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    fun waitFor(what: String, condition: () -> Boolean) = Screens.waitFor(what, 6, condition)

    /** The value at a database path, read once. */
    fun read(path: String): Any? = (Screens.snapshot(db.child(path)) ?: throw AssertionError("$path not readable")).value

    fun first(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) first(root.getChildAt(i), test)?.let { return it }
        return null
    }

    fun find(root: View, text: String) = first(root) { it is TextView && it.text.toString() == text && it.isShown }

    fun click(activity: Activity, text: String) = click(activity.window.decorView, text)

    fun click(root: View, text: String) {
        val view = find(root, text) ?: throw AssertionError("No view shows \"$text\"")
        view.performClick()
        idle()
    }
}
