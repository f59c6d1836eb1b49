package com.norleren.gl

import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult

/**
 * OneSignal's extender service: a push that carries the app's data ({id, t, v, ts}) goes to handleNotification,
 * which shows or runs it; a push without data is left to OneSignal to show (false).
 */
class NotificationExtender : NotificationExtenderService() {
    override fun onNotificationProcessing(notification: OSNotificationReceivedResult): Boolean {
        val data = notification.payload?.additionalData ?: return false
        return handleNotification(data, this)
    }
}
