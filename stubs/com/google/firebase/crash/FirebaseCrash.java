// Stand-in for Firebase Crash Reporting (not served here): plain stand-in, nothing is sent. While collection is on,
// reported throwables are kept in this process and logged (tag FirebaseCrash).
package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrash {
    private static boolean enabled = true;
    private static final List<Throwable> reports = new ArrayList<>();

    private FirebaseCrash() {
    }

    public static synchronized void report(Throwable throwable) {
        if (!enabled) return;
        reports.add(throwable);
        Log.e("FirebaseCrash", "report", throwable);
    }

    public static synchronized void setCrashCollectionEnabled(boolean enabled) {
        FirebaseCrash.enabled = enabled;
        Log.i("FirebaseCrash", "collection " + (enabled ? "enabled" : "disabled"));
    }
}
