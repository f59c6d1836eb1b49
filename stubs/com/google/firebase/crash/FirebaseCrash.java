// Stand-in for Firebase Crash Reporting (not served here): plain stand-in, nothing is sent. While collection is on,
// reported throwables are logged (tag FirebaseCrash).
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static boolean enabled = true;

    private FirebaseCrash() {
    }

    public static synchronized void report(Throwable throwable) {
        if (!enabled) return;
        Log.e("FirebaseCrash", "report", throwable);
    }

    public static synchronized void setCrashCollectionEnabled(boolean enabled) {
        FirebaseCrash.enabled = enabled;
        Log.i("FirebaseCrash", "collection " + (enabled ? "enabled" : "disabled"));
    }
}
