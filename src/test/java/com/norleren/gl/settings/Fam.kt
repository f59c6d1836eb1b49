package com.norleren.gl.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.FamilyActivity
import com.norleren.gl.KGL
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import gl.kid.alert.R
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.util.UUID

/** The family of issue 11's tests: made through the app's own family screen, members added as the server would. */
object Fam {
    val db: DatabaseReference get() = DatabaseManager.reference

    /** Signs in anonymously and creates a family as a parent (or a kid); returns its key. */
    fun enter(kid: Boolean = false): String {
        val app = Screens.app
        DatabaseManager.selectDatabase(-1)
        KGL.memberWatchers.clear() // a fresh process: no watchers left from other tests' apps
        app.user.id = FirebaseAuth.getInstance().signInAnonymously().result!!.user!!.uid
        app.familyState = -1
        val screen = Screens.start<FamilyActivity>(Intent(app, FamilyActivity::class.java))
        if (kid) click(screen, app.getString(R.string.role_kid))
        click(screen, app.getString(R.string.create_family))
        shadowOf(app).nextStartedActivity
        return app.familyKey
    }

    /** Another phone joins the family: its record, then its membership. Returns its id. */
    fun join(key: String, name: String, pushId: String? = UUID.randomUUID().toString()): String {
        val id = "m" + UUID.randomUUID().toString().replace("-", "")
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

    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    /** The value at a database path, read once. */
    fun read(path: String): Any? {
        var value: Any? = null
        var done = false
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) { value = snapshot?.value; done = true }
            override fun onCancelled(error: DatabaseError?) { done = true }
        })
        waitFor("read of $path") { done }
        return value
    }

    fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    fun <T : View> first(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) first(root.getChildAt(i), type)?.let { return it }
        return null
    }

    fun click(activity: Activity, text: String) = click(activity.window.decorView, text)

    fun click(root: View, text: String) {
        val view = find(root, text) ?: throw AssertionError("No view shows \"$text\"")
        view.performClick()
        idle()
    }
}
