// Replacement for OneSignal SDK 3.x (not served here): one notification as the opened handler sees it.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;

    OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
