// Replacement for Anko (not served here): works in this process. Starting activities (extras from
// pairs), stopping a service, and placing a phone call.
package org.jetbrains.anko

import android.app.Activity
import android.app.Fragment
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(AnkoInternals.createIntent(activity, T::class.java, params), requestCode)

inline fun <reified T : Service> Context.stopService(): Boolean = stopService(Intent(this, T::class.java))

/** Starts a call to [number] (ACTION_CALL); false if no activity could take it or it was refused. */
fun Context.makeCall(number: String): Boolean = try {
    startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    true
} catch (e: Exception) {
    false
}
