/*
 * Closes a dialog through the dismissSafely extension, so this object can be passed to any
 * (DialogInterface) -> Unit callback.
 */
package com.norleren.gl

import android.content.DialogInterface
import com.norleren.gl.session.dismissSafely

/**
 * Dismisses the given dialog.
 */
object DialogDismissAction: (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dismissDialog(dialog)
    }

    internal fun dismissDialog(dialog: DialogInterface) {
        dialog.dismissSafely()
    }
}
