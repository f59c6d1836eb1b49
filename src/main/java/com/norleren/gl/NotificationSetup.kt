/*
 * Connects the app to OneSignal push delivery and handles incoming notification payloads.
 * setupOneSignal turns off location sharing, routes opened notifications, shows nothing while the
 * app is in focus, and reports the push user id when it changes. handleNotification reads the
 * payload fields and may start a geofence sync for an unknown sender. It then shows a
 * ZoneNotification for types below 10 or runs an ActionPush for the rest.
 */
package com.norleren.gl

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager

import kotlin.UninitializedPropertyAccessException

import com.droid.extensions.time.now
import com.norleren.gl.backend.ActionPush
import com.norleren.gl.backend.ZoneNotification
import com.norleren.gl.chat.ChatActivity
import com.norleren.gl.session.kgl
import com.norleren.gl.session.logThrowable
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

import org.json.JSONException
import org.json.JSONObject

fun KGL.setupOneSignal() {
    OneSignal.setLocationShared(false)
    // Goes to ChatActivity when the collapse id contains "chat", else to SplashScreen without a
    // launch URL, else to a view intent for the URL. NEW_TASK is needed when starting from a
    // non-Activity context.
    OneSignal.startInit(this).setNotificationOpenedHandler(object : OneSignal.NotificationOpenedHandler {
        override fun notificationOpened(result: OSNotificationOpenResult) {
            if (result.notification.payload.collapseId?.contains("chat") == true) {
                startActivity(Intent(this@setupOneSignal, ChatActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } else if (result.notification.payload.launchURL.isNullOrBlank()) {
                startActivity(Intent(this@setupOneSignal, SplashScreen::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.notification.payload.launchURL)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }
        }
    }).init()
    OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
    OneSignal.idsAvailable(object : OneSignal.IdsAvailableHandler {
        override fun idsAvailable(userId: String, registrationId: String?) {
            user.setPushId(userId)
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@setupOneSignal)
            // The id is cached in default preferences, so the ActionPush goes out on first run and
            // whenever the id changes, while setPushId runs on every callback.
            if (prefs.getString("oneSignalId", null) != userId) {
                prefs.edit().putString("oneSignalId", userId).apply()
                ActionPush(491, userId).send()
            }
        }
    })
}

/**
 * Returns true when the payload is consumed, even when nothing is shown. Returns false after a
 * JSONException or a caught UninitializedPropertyAccessException.
 */
fun handleNotification(obj: JSONObject, service: Service): Boolean {
    return processNotification(obj, service)
}

private fun processNotification(obj: JSONObject, service: Service): Boolean {
    try {
        // A missing "id" or "t" throws JSONException, and a missing "v" reads as "". "ts" is read
        // only after a has() check.
        val id = obj.getString("id")
        if (id != null) {
            val type = obj.getInt("t")
            val value = obj.optString("v")
            // Type 0 is consumed without display while ChatActivity reports itself visible.
            if (type == 0 && ChatActivity.isVisible) {
                return true
            }
            // Sender is not a known family member.
            if (id != "web" && !service.kgl.family.contains(id)) {
                service.kgl.startGeofenceSync()
            }
            if (type < 10) {
                val notification = ZoneNotification(id, type, value)
                if (obj.has("ts")) {
                    notification.timestamp = obj.getLong("ts")
                    // A timestamp of 0 skips the age check. For example, ts 1000 with now() at
                    // 7201001 gives 7200001, which is over the limit, so the notification is
                    // dropped.
                    if (notification.timestamp != 0L && now() - notification.timestamp > 7200000L) {
                        // Ignore old notifications.
                        return true
                    }
                }
                notification.show(service)
            } else {
                ActionPush(id, type, value).execute(service)
            }
            return true
        }
    } catch (e: JSONException) {
        e.logThrowable()
    } catch (ignored: UninitializedPropertyAccessException) {
    }

    return false
}
