// Replacement for OneSignal SDK 3.x (not served here): what NotificationOpenedHandler gets for a tapped notification.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
