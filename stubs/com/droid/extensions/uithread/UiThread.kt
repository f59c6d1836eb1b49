// The project's small helper library (not served by any registry), written from its callers: the main-thread
// check and the main thread's handler. Home of the names also called as com.d.a.a.*, com.common.util.threads,
// com.shared.utils.threads and com.utils.common.thread.
package com.droid.extensions.uithread

import android.os.Handler
import android.os.Looper

/** True on the main (UI) thread. */
val isUiThread: Boolean get() = Looper.myLooper() == Looper.getMainLooper()

object UiThread {
    /** A handler posting to the main thread. */
    @JvmStatic
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
}
