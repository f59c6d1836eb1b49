// Stand-in for Yandex AppMetrica (not served here): plain stand-in, written from the app's callers: records and logs, sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";
    private static YandexMetricaConfig activeConfig;
    private static boolean activityAutoTracking;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
        Log.i(TAG, "activate " + config);
    }

    public static void enableActivityAutoTracking(Application application) {
        activityAutoTracking = true;
        Log.i(TAG, "activity auto-tracking enabled");
    }

    /** The config given to activate, or null (not AppMetrica's API): for tests. */
    public static YandexMetricaConfig getActiveConfig() {
        return activeConfig;
    }

    public static boolean isActivityAutoTracking() {
        return activityAutoTracking;
    }
}
