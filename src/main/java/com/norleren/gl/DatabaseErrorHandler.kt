/*
 * Logs every database error to the error log. For a permission denial it also shows an alert on
 * the main activity whose positive button signs out.
 */
package com.norleren.gl

import android.util.Log
import com.google.firebase.database.DatabaseError
import gl.kid.alert.R
import org.jetbrains.anko.alert

class DatabaseErrorHandler : (DatabaseError) -> Unit {
    override fun invoke(error: DatabaseError) {
        handleError(error)
    }

    private fun handleError(error: DatabaseError) {
        Log.wtf("Error code", error.code.toString())
        Log.wtf("Error exception", error.toException())

        if (error.code == DatabaseError.PERMISSION_DENIED) {
            val mainActivityRef = KGL.mainActivityRef

            // No alert appears when the reference is null or returns no activity.
            mainActivityRef?.get()?.let {
                try {
                    it.alert(R.string.you_are_deleted, R.string.permission_denied, SignOutDialogBuilder(it)).show()
                } catch(e: Exception) {
                    // Failures while showing the dialog are ignored.
                }
            }
        }
    }
}
