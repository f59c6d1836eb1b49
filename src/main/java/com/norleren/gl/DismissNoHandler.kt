/*
 * Gives alert no-buttons a function reference that closes the dialog through dismissSafely.
 */
package com.norleren.gl

import android.content.DialogInterface

import com.norleren.gl.session.dismissSafely

object DismissNoHandler {
    fun dismissDialog(dialogInterface: DialogInterface) = dialogInterface.dismissSafely()
}
