/*
 * Saves the user's analytics choice from a checkbox toggle, applies it to Firebase Analytics
 * collection and relabels the box to match.
 */
package com.norleren.gl;

import android.content.Context;
import android.widget.CompoundButton;

import com.norleren.gl.backend.UserData;
import com.norleren.gl.session.ExtensionsKt;

import kotlin.jvm.internal.Intrinsics;

final class AnalyticsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public static final AnalyticsCheckedListener INSTANCE = new AnalyticsCheckedListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        UserData.INSTANCE.setAnalyticsEnabled(isChecked);
        Context context = button.getContext();
        // Collection is switched on only when the box is checked and the constant "release"
        // comparison is equal.
        ExtensionsKt.getFirebaseAnalytics(context).setAnalyticsCollectionEnabled(isChecked && Intrinsics.areEqual("release", (Object) "release"));
        button.setText(isChecked ? "Enabled" : "Disabled");
    }
}
