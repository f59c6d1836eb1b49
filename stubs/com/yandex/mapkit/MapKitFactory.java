// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
// initialize sets up the runtime and the one MapKit object; it also gives the first commit's
// com.yandex.mapkit.internal.NativeElectionController its election listener (found by name, as the native side does),
// so MapkitService and the election receiver can run here.
package com.yandex.mapkit;

import android.content.Context;
import android.util.Log;

import com.yandex.mapkit.internal.ElectionController;
import com.yandex.mapkit.internal.ElectionResultListener;
import com.yandex.runtime.Runtime;

public final class MapKitFactory {
    private static final String TAG = "MapKitFactory";
    private static String apiKey;
    private static MapKit instance;

    private MapKitFactory() {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void initialize(Context context) {
        Runtime.init(context);
        if (instance != null) return;
        instance = new MapKit(apiKey);
        try {
            ElectionController election = (ElectionController) Class.forName("com.yandex.mapkit.internal.NativeElectionController")
                    .getDeclaredConstructor().newInstance();
            election.setElectionResultListener(instance);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "no election controller: " + e);
        }
    }

    /** The MapKit made by initialize; before it, throws IllegalStateException. */
    public static MapKit getInstance() {
        if (instance == null) throw new IllegalStateException("MapKitFactory.initialize was not called");
        return instance;
    }
}
