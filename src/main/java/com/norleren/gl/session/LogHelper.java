/*
 * Logs Firebase database errors and other throwables with Log.wtf. Each four-argument overload is
 * a Kotlin default-argument bridge in which bit 1 of mask replaces tag with "FirePig".
 */
package com.norleren.gl.session;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;

import kotlin.jvm.internal.Intrinsics;

public final class LogHelper {
    public static final void logFirebaseError(DatabaseError error, String tag) {
        Intrinsics.checkParameterIsNotNull(error, "$receiver");
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        // The error is converted to a DatabaseException so it is logged with a stack trace.
        DatabaseException firebaseError = error.toException();
        Intrinsics.checkExpressionValueIsNotNull(firebaseError, "toException()");
        logThrowable(firebaseError, tag);
    }

    /**
     * For example, mask 1 with a null tag logs under "FirePig"; mask 0 keeps the given tag, which
     * must then be non-null.
     */
    public static void logFirebaseError(DatabaseError error, String tag, int mask, Object marker) {
        if ((mask & 1) != 0)
            tag = "FirePig";

        logFirebaseError(error, tag);
    }

    public static final void logThrowable(Throwable throwable, String tag) {
        Intrinsics.checkParameterIsNotNull(throwable, "$receiver");
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        Log.wtf(tag, throwable);
    }

    public static void logThrowable(Throwable throwable, String tag, int mask, Object marker) {
        if ((mask & 1) != 0)
            tag = "FirePig";

        logThrowable(throwable, tag);
    }
}
