package com.norleren.gl.backend;

import android.content.Context;
import android.content.SharedPreferences;

import c.d.b.j;

import com.norleren.gl.session.ExtensionsKt;

/**
 * Boolean flags stored in a SharedPreferences file named after the given id.
 */
public final class PreferenceStore {
    private final String prefsName;
    private final SharedPreferences prefs;

    public final void putBoolean(String key, boolean value) {
        j.b(key, "key");
        ExtensionsKt.putPreference(this.prefs, c.m.a(key, Boolean.valueOf(value)));
    }

    public final boolean getBoolean(String s) {
        j.b(s, "key");
        // Missing keys read as true, so a flag counts as on until false is stored.
        return this.prefs.getBoolean(s, true);
    }

    public PreferenceStore(Context ctx, String id) {
        j.b(ctx, "ctx");
        j.b(id, "id");
        this.prefsName = id;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(this.prefsName, 0);
        if (sharedPreferences == null) {
            j.a();
        }
        this.prefs = sharedPreferences;
    }
}
