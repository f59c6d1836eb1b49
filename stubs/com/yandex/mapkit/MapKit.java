// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit;

import android.util.Log;

import com.yandex.mapkit.internal.ElectionResultListener;

/** MapKit's process-wide object: counts onStart/onStop pairs and logs whether this process is MapKit's master. */
public final class MapKit implements ElectionResultListener {
    private static final String TAG = "MapKit";
    private final String apiKey;
    private int started;

    MapKit(String apiKey) {
        this.apiKey = apiKey;
    }

    public void onStart() {
        started++;
        Log.i(TAG, "onStart (" + started + " running, key " + apiKey + ")");
    }

    public void onStop() {
        if (started > 0) started--;
        Log.i(TAG, "onStop (" + started + " running)");
    }

    @Override
    public void onObtainMasterStatus() {
        Log.i(TAG, "master");
    }

    @Override
    public void onLoseMasterStatus() {
        Log.i(TAG, "not master");
    }
}
