// Stand-in for Firebase Analytics (not served here): plain stand-in, nothing is sent. While collection is on,
// events, the user id and user properties are logged (tag FirebaseAnalytics).
// getInstance(context) also hands the application context to FirebaseApp.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private boolean enabled = true;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.initializeApp(context);
        return INSTANCE;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!enabled) return;
        Log.i(TAG, "event " + (params == null ? name : name + " " + params));
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "enabled" : "disabled"));
    }

    public synchronized void setUserId(String id) {
        if (!enabled) return;
        Log.i(TAG, "user id " + id);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (!enabled) return;
        Log.i(TAG, "user property " + name + "=" + value);
    }
}
