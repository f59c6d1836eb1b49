// Replacement for OneSignal SDK 3.x (not served here): base of the app's extender service (declared in the manifest
// for action com.onesignal.NotificationExtender). OneSignal (this replacement) creates it with the app context,
// calls onNotificationProcessing on the main thread and destroys it; returning true means the app showed or
// consumed the push, false lets OneSignal display it.
package com.onesignal;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final boolean process(Context appContext, OSNotificationReceivedResult result) {
        attach(appContext, null, getClass().getName(), null, (Application) appContext, null);
        onCreate();
        try {
            return onNotificationProcessing(result);
        } finally {
            onDestroy();
        }
    }
}
