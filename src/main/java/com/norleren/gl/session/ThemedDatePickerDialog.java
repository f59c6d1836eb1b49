/*
 * Date picker dialog that uses the Holo light dialog theme on Samsung devices running Android 5.0
 * or 5.1 and passes the given context through unchanged elsewhere. The theme choice is made inside
 * the super call by a static helper created in the static initializer.
 */
package com.norleren.gl.session;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ThemedDatePickerDialog extends DatePickerDialog {
    @Deprecated
    public static final ThemeHelper helper;

    private static final class ThemeHelper {
        public final Context themeContext(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            return needsHoloTheme() ? new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog) : context;
        }

        // Samsung devices on Android 5.x get the Holo dialog theme
        public final boolean needsHoloTheme() {
            // The manufacturer match ignores case, and the API range is 21 to 22 inclusive.
            return StringsKt.equals(Build.MANUFACTURER, "samsung", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
        }

        private ThemeHelper() {
        }

        public ThemeHelper(DefaultConstructorMarker marker) {
            this();
        }
    }

    public ThemedDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(helper.themeContext(context), listener, year, monthOfYear, dayOfMonth);
        // This check runs after super because super must come first; a null context already fails
        // inside themeContext's own check.
        Intrinsics.checkParameterIsNotNull(context, "context");

    }

    static {
        // The helper is created at class initialization, before any constructor can use it.
        helper = new ThemeHelper(null);
    }
}
