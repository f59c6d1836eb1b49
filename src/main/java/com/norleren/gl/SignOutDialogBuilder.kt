/*
 * Adds a sign-out positive button to an alert; the button opens EditActivity with the "action"
 * extra set to "logout". DatabaseErrorHandler uses it as the builder block for its
 * permission-denied alert.
 */
package com.norleren.gl

import android.content.DialogInterface
import gl.kid.alert.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.startActivity

class SignOutDialogBuilder(val activity: MainActivity): (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        showSignOutDialog(builder)
    }

    private fun showSignOutDialog(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(R.string.sign_out) {
            activity.startActivity<EditActivity>("action" to "logout")
        }
    }
}
