// Replacement for OneSignal SDK 3.x (not served here): what NotificationExtenderService.onNotificationProcessing gets.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
    public boolean isAppInFocus;
    public boolean restoring;

    OSNotificationReceivedResult(OSNotificationPayload payload, boolean isAppInFocus, boolean restoring) {
        this.payload = payload;
        this.isAppInFocus = isAppInFocus;
        this.restoring = restoring;
    }
}
