/*
 * A shared failure listener that logs the exception and does nothing else.
 */
package com.norleren.gl

import com.google.android.gms.tasks.OnFailureListener
import com.norleren.gl.session.logThrowable

object NoOpFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        e.logThrowable()
    }
}
