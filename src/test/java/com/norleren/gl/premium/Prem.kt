package com.norleren.gl.premium

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.vending.billing.FakeBillingService
import com.google.firebase.database.DatabaseReference
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import gl.kid.alert.R
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Issue 13's helpers: a new user's family reached through the launcher, the server's paydata, the store. */
object Prem {
    val app: KGL get() = Screens.app
    const val DAY = 86_400_000L

    /** The launcher, "continue without an account", "create a new family": the main screen a new user gets. */
    fun mainScreen(): MainActivity {
        // KGL's companion and the preferences model outlive a test: start as a fresh install does
        app.familyState = -2
        KGL.setExpireTimeAndPersist(0L)
        Screens.start<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        click(Screens.next<Activity>()!!, app.getString(R.string.label_sign_in_anonymous))
        click(Screens.next<Activity>()!!, app.getString(R.string.create_family))
        return Screens.next()!!
    }

    fun family(): DatabaseReference = DatabaseManager.reference.child("families").child(app.familyKey)

    /** families/<key>/paydata, where the server writes what it verified. */
    fun paydata(): DatabaseReference = family().child("paydata")

    /** The Play Store's billing service is on the phone (Robolectric binds nothing by itself). */
    fun storeInstalled() {
        val bind = Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setComponent(ComponentName(app, FakeBillingService::class.java))
        val binder = Robolectric.setupService(FakeBillingService::class.java).onBind(bind)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, binder)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the main looper until the condition holds (timers and other threads post back to it). */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(250) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        if (root.isShown && root is TextView) root.text?.toString()?.takeIf { it.isNotBlank() }?.let { out += it }
        if (root is ViewGroup) for (i in 0 until root.childCount) out += texts(root.getChildAt(i))
        return out
    }

    fun texts(dialog: Dialog?): List<String> = dialog?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) } ?: emptyList()

    fun find(root: View, test: (View) -> Boolean): View? {
        if (root.isShown && test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }

    fun click(activity: Activity, text: String) = click(activity.window.decorView, text)

    fun click(root: View, text: String) {
        val view = find(root) { it is TextView && it.text.toString() == text } ?: throw AssertionError("No view shows \"$text\"")
        view.performClick()
        idle()
    }

    /** The screens the app asked to start since the last look (class names). */
    fun started(): List<String?> = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
}
