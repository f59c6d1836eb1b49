package com.norleren.gl

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager

import c.p

import com.common.android.ext.now
import com.norleren.gl.backend.ActionPush
import com.norleren.gl.backend.ZoneNotification
import com.norleren.gl.chat.ChatActivity
import com.norleren.gl.session.kgl
import com.norleren.gl.session.logThrowable
import com.onesignal.ad
import com.onesignal.al

import org.json.JSONException
import org.json.JSONObject

fun KGL.setupOneSignal() {
    al.c(false)
    al.b(this).a(object : al.i {
        override fun a(result: ad) {
            // Order matters here. A "chat" match takes priority over any link, a blank link opens
            // SplashScreen, and otherwise the link opens through ACTION_VIEW.
            if (result.a.d.t?.contains("chat") == true) {
                startActivity(Intent(this@setupOneSignal, ChatActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } else if (result.a.d.k.isNullOrBlank()) {
                startActivity(Intent(this@setupOneSignal, SplashScreen::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.a.d.k)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }
        }
    }).a()
    al.a(al.k.None)
    al.a(object : al.g {
        override fun a(userId: String, registrationId: String?) {
            user.setPushId(userId)
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@setupOneSignal)
            // The id is cached and reported only when it changes, so repeated callbacks with the
            // same id send nothing.
            if (prefs.getString("oneSignalId", null) != userId) {
                prefs.edit().putString("oneSignalId", userId).apply()
                ActionPush(491, userId).send()
            }
        }
    })
}

/**
 * Returns true when the payload is consumed, even when nothing is shown. Returns false after a
 * JSONException or a caught p.
 */
fun handleNotification(obj: JSONObject, service: Service): Boolean {
    return processNotification(obj, service)
}

private fun processNotification(obj: JSONObject, service: Service): Boolean {
    try {
        // A missing "id" or "t" throws JSONException. "ts" is read only after a has() check.
        val id = obj.getString("id")
        if (id != null) {
            val type = obj.getInt("t")
            val value = obj.getString("v") ?: ""
            if (type == 0 && ChatActivity.isVisible) {
                return true
            }
            // Sender is not a known family member.
            if (id != "web" && !service.kgl.family.contains(id)) {
                // An unknown sender starts a sync, but the payload is still processed below.
                service.kgl.startGeofenceSync()
            }
            // Types below 10 are shown as a ZoneNotification, and 10 and above run as an
            // ActionPush.
            if (type < 10) {
                val notification = ZoneNotification(id, type, value)
                if (obj.has("ts")) {
                    notification.timestamp = obj.getLong("ts")
                    // 7200000 ms is 2 hours. A timestamp of 0 skips the age check.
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
    } catch (ignored: p) {
    }

    return false
}
