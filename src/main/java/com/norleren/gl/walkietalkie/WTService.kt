package com.norleren.gl.walkietalkie

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.norleren.gl.AppNotificationChannel
import com.norleren.gl.MainActivity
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
            val notification = notification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else
                startForeground(NOTIFICATION_ID, notification)
        }
        // The connections may all have closed while the start was on its way.
        if (WalkieTalkieManager.connections.isEmpty()) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    private fun notification(): Notification {
        AppNotificationChannel.WALKIE_TALKIE.register(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val open = PendingIntent.getActivity(this, NOTIFICATION_ID, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
        return NotificationCompat.Builder(this, AppNotificationChannel.WALKIE_TALKIE.name)
                .setSmallIcon(R.drawable.notif)
                .setContentTitle(getString(R.string.label_walkie_talkie))
                .setContentText(getString(R.string.channel_open))
                .setOngoing(true)
                .setContentIntent(open)
                .build()
    }

    private companion object {
        const val NOTIFICATION_ID = 20418
    }
}
