// Replacement for Anko (not served here): works in this process. The alert builder the app fills in
// (title, message, buttons, custom view) and shows as an android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * Callers describe an alert through write-only properties and button calls, which
 * AndroidAlertBuilder passes straight to an AlertDialog.Builder; build creates the dialog, and
 * show creates and displays it.
 */
interface AlertBuilder<out D : DialogInterface> {
    var titleResource: Int
    var message: CharSequence
    var messageResource: Int
    var customView: View

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun build(): D
    fun show(): D
}

/** A positive button labelled with android.R.string.yes. */
fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) =
        positiveButton(android.R.string.yes, handler)

/** A negative button labelled with android.R.string.no. */
fun AlertBuilder<*>.noButton(handler: (dialog: DialogInterface) -> Unit) =
        negativeButton(android.R.string.no, handler)

class AndroidAlertBuilder(ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    override var titleResource: Int
        @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
        get() = throw UnsupportedOperationException("titleResource has no getter")
        set(value) {
            builder.setTitle(value)
        }

    override var message: CharSequence
        @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
        get() = throw UnsupportedOperationException("message has no getter")
        set(value) {
            builder.setMessage(value)
        }

    override var messageResource: Int
        @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
        get() = throw UnsupportedOperationException("messageResource has no getter")
        set(value) {
            builder.setMessage(value)
        }

    override var customView: View
        @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
        get() = throw UnsupportedOperationException("customView has no getter")
        set(value) {
            builder.setView(value)
        }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun build(): AlertDialog = builder.create()

    override fun show(): AlertDialog = builder.show()
}
