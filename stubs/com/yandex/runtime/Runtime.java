// Stand-in for the Yandex MapKit runtime (not served here): plain stand-in, written from the app's callers.
package com.yandex.runtime;

import android.content.Context;

/** Holds the application context MapKit was initialized with (MapKitFactory.initialize sets it). */
public final class Runtime {
    private static Context applicationContext;

    private Runtime() {
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
