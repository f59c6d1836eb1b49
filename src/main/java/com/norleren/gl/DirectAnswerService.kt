/*
 * Handles an inline reply from a notification: the first result key is parsed as the notification
 * id, the reply text is sent as a ChatNotification, and the notification is cancelled on success
 * or a toast is shown on failure; without reply text the notification is just cancelled.
 */
package com.norleren.gl

import android.annotation.TargetApi
import android.app.IntentService
import android.content.Intent
import android.os.Build
import android.support.v4.app.RemoteInput
import android.widget.Toast
import com.norleren.gl.model.ChatNotification
import org.jetbrains.anko.notificationManager

@TargetApi(Build.VERSION_CODES.N)
class DirectAnswerService : IntentService("DirectAnswerService") {
    override fun onHandleIntent(intent: Intent?) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        // the result key holds the id of the answered notification
        val key = remoteInput?.keySet()?.first()
        // Without any remote-input results the key is null and the id falls back to 0.
        val notificationId = key?.toInt() ?: 0
        remoteInput?.getCharSequence(key)?.let {
            class ReplyCallback : (Boolean) -> Unit {
                override fun invoke(sent: Boolean) {
                    if (sent) {
                        this@DirectAnswerService.notificationManager.cancel(notificationId)
                    } else {
                        Toast.makeText(this@DirectAnswerService, "Message wasn't sent", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            ChatNotification(it.toString()).send(callback = ReplyCallback())
        } ?: run { this@DirectAnswerService.notificationManager.cancel(notificationId) }
    }
}
