package com.norleren.gl.walkietalkie

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.norleren.gl.AppNotificationChannel
import com.norleren.gl.session.startOngoingForeground
import gl.kid.alert.R

/**
 * Keeps the process in the foreground (API 26 and up) while walkie-talkie connections are open, so
 * family voice still arrives and plays with the app in the background. WalkieTalkieManager starts it
 * with the first connection; the last connection to close stops it.
 */
class WTService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startOngoingForeground(NOTIFICATION_ID, AppNotificationChannel.WALKIE_TALKIE, getString(R.string.label_walkie_talkie),
                    getString(R.string.channel_open), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        }
        // The connections may all have closed while the start was on its way.
        if (WalkieTalkieManager.connections.isEmpty()) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    private companion object {
        const val NOTIFICATION_ID = 20418
    }
}
