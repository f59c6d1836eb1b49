/*
 * Logs a failure from any Google Play services task through LogHelper; LinkHandler attaches this
 * shared instance to its dynamic-link lookup.
 */
package com.norleren.gl;

import com.norleren.gl.session.LogHelper;

final class FailureListener implements com.google.android.gms.tasks.OnFailureListener {
    public static final FailureListener INSTANCE = new FailureListener();

    @Override
    public final void onFailure(Exception exception) {
        LogHelper.logThrowable((Throwable) exception, null, 1, null);
    }
}
