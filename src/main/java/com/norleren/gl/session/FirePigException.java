/*
 * Exception type used as a log marker. Logger.log joins its arguments with spaces, wraps the text
 * in a FirePigException, and logs it through LogHelper under the default "FirePig" tag. It also
 * logs the bare text with Log.wtf under the same tag.
 */
package com.norleren.gl.session;

import android.util.Log;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FirePigException extends Exception {
    public static final FirePigException.Logger logger = new FirePigException.Logger(null);

    public static final class Logger {
        public final void log(Object... objects) {
            Intrinsics.checkParameterIsNotNull(objects, "objects");
            // The limit is -1, meaning unlimited, so the "..." truncation marker never appears.
            String message = ArraysKt.joinToString(objects, " ", "", "", -1, "...", null);
            LogHelper.logThrowable(new FirePigException(message), null, 1, null);
            Log.wtf("FirePig", message);
        }

        private Logger() {
        }

        public Logger(DefaultConstructorMarker marker) {
            this();
        }
    }

    public FirePigException(String message) {
        super(message);
        Intrinsics.checkParameterIsNotNull(message, "message");
    }
}
