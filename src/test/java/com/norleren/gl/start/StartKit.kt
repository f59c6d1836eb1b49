package com.norleren.gl.start

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.DatabaseReference
import com.norleren.gl.AuthActivity
import com.norleren.gl.FamilyActivity
import com.norleren.gl.KGL
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import gl.kid.alert.R
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Each test starts as a fresh install, signed out on the default database, and leaves it so: KGL's state, the
 * database choice and UserData's preferences (Kotpref keeps the first test's) are static.
 */
open class StartBase {
    val app: KGL get() = Screens.app

    @Before @After fun signedOut() {
        UserData.clear()
        app.user.famKey = null
        app.familyState = -2
        DatabaseManager.selectDatabase(-1)
        KGL.setExpireTimeAndPersist(0)
    }
}

fun idle() = ShadowLooper.idleMainLooper()

/** A fresh family key as the app makes them; on a numbered database it ends in the database's digit. */
fun newKey(db: Int = -1) = DatabaseManager.reference.child("families").push().key!! + (if (db < 0) "" else "$db")

/** A location of database [db] (-1: the default one), as the server sees it. */
fun ref(path: String, db: Int = -1): DatabaseReference {
    val was = if (DatabaseManager.isDefaultInstance) -1 else DatabaseManager.codePrefix
    DatabaseManager.selectDatabase(db)
    return DatabaseManager.reference.child(path).also { DatabaseManager.selectDatabase(was) }
}

fun read(path: String, db: Int = -1): Any? = Screens.snapshot(ref(path, db))?.value

fun write(path: String, value: Any?, db: Int = -1) { ref(path, db).setValue(value); idle() }

fun launcher(): Intent = Screens.app.packageManager.getLaunchIntentForPackage(Screens.app.packageName)!!

/** The launcher (or the screen [intent] names), started as the phone starts it; returns the class of the screen it asks for. */
fun launch(intent: Intent = launcher()): String? {
    Screens.start<Activity>(intent)
    idle()
    return shadowOf(Screens.app).nextStartedActivity?.component?.className
}

/** The process starts again: a new KGL on the same storage runs its onCreate. */
fun restart(): KGL = KGL().also {
    Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }
            .invoke(it, Screens.app.baseContext)
    it.onCreate()
    idle()
}

fun views(v: View): Sequence<View> = sequence {
    yield(v)
    if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
}

fun Activity.view(text: Int): TextView = views(window.decorView).filterIsInstance<TextView>()
        .first { it.text.toString() == getString(text) }

fun Activity.click(text: Int) { view(text).performClick(); idle() }

fun FamilyActivity.codeInput(): EditText = views(window.decorView).filterIsInstance<EditText>().first()

fun FamilyActivity.join(code: String) { codeInput().setText(code); click(R.string.join_family) }

/** Runs the sign-in screen the button opens (a stand-in's) and hands its result back, as the phone does. */
fun AuthActivity.signInWith(button: Int, result: Intent? = null) {
    click(button)
    val request = shadowOf(this).nextStartedActivityForResult
    val screen = Robolectric.buildActivity(Class.forName(request.intent.component!!.className) as Class<Activity>,
            request.intent).setup().get()
    shadowOf(this).receiveResult(request.intent, shadowOf(screen).resultCode, result ?: shadowOf(screen).resultIntent)
    idle()
}

/** Launcher, anonymous sign-in, and the family screen it leads to. */
fun familyScreen(): FamilyActivity {
    Screens.start<Activity>(launcher())
    val auth = Screens.next<AuthActivity>()!!
    auth.click(R.string.label_sign_in_anonymous)
    return Screens.next()!!
}
