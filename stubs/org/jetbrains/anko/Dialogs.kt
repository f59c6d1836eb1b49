// Replacement for Anko (not served here): works in this process. Alerts and the progress dialog.
package org.jetbrains.anko

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
        AndroidAlertBuilder(this).apply { init() }

fun Context.alert(message: CharSequence,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this)
    builder.message = message
    if (init != null) builder.init()
    return builder
}

fun Context.alert(messageResource: Int, titleResource: Int? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this)
    builder.messageResource = messageResource
    if (titleResource != null) builder.titleResource = titleResource
    if (init != null) builder.init()
    return builder
}

/** An indeterminate progress dialog with this message; the caller shows it. */
@Suppress("DEPRECATION")
fun Context.progressDialog(message: CharSequence? = null, title: CharSequence? = null,
                           init: (ProgressDialog.() -> Unit)? = null): ProgressDialog {
    val dialog = ProgressDialog(this)
    // Anko's progressDialog is determinate with a horizontal bar and shows itself, while this stub
    // makes it indeterminate and does not call show.
    dialog.isIndeterminate = true
    if (message != null) dialog.setMessage(message)
    if (title != null) dialog.setTitle(title)
    if (init != null) dialog.init()
    return dialog
}
