/*
 * Reports each failure from a Tasks API call it is attached to through FirebaseCrash.report.
 */
package com.norleren.gl

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.crash.FirebaseCrash

internal object CrashReportFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        FirebaseCrash.report(exception)
    }

}
