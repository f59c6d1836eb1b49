/*
 * Wraps one private SharedPreferences file named by the given id and stores booleans in it.
 * getBoolean defaults to true, so a key that was never written reads as true.
 */
package com.norleren.gl.backend;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import com.norleren.gl.session.ExtensionsKt;

public final class PreferenceStore {
    private final String prefsName;
    private final SharedPreferences prefs;

    public final void putBoolean(String key, boolean value) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        ExtensionsKt.putPreference(this.prefs, kotlin.TuplesKt.to(key, Boolean.valueOf(value)));
    }

    public final boolean getBoolean(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        return this.prefs.getBoolean(key, true);
    }

    public PreferenceStore(Context ctx, String id) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(id, "id");
        this.prefsName = id;
        // The null check throws NullPointerException at construction instead of leaving prefs
        // unset.
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            Intrinsics.throwNpe();
        }
        this.prefs = sharedPreferences;
    }
}
