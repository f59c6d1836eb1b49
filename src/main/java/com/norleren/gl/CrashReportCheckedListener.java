/*
 * Saves the crash-reporting choice from a checkbox toggle, applies it to Firebase crash collection
 * and relabels the box "Enabled" or "Disabled".
 */
package com.norleren.gl;

import android.widget.CompoundButton;

import com.google.firebase.crash.FirebaseCrash;
import com.norleren.gl.backend.UserData;

import kotlin.jvm.internal.Intrinsics;

final class CrashReportCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public static final CrashReportCheckedListener INSTANCE = new CrashReportCheckedListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        UserData.INSTANCE.setCrashReportingEnabled(isChecked);
        // Collection is enabled only when the box is checked and the constant "release" comparison
        // is equal.
        FirebaseCrash.setCrashCollectionEnabled(isChecked && Intrinsics.areEqual("release", (Object) "release"));
        button.setText(isChecked ? "Enabled" : "Disabled");
    }
}
