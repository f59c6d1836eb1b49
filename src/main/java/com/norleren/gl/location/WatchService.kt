package com.norleren.gl.location

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.Log
import com.droid.extensions.time.now
import com.norleren.gl.AppNotificationChannel
import com.norleren.gl.session.hasPermission
import com.norleren.gl.session.startOngoingForeground
import gl.kid.alert.R

/**
 * Live watch: a foreground service that keeps accurate location updates coming (a forced request
 * through GPSControl.requester every few seconds) until its time is up, then stops. A start without
 * a watcher runs for a short while (a fresh accurate position); a start by a watching member runs
 * for the watch time, and GPSControl shares each fix with the members who are watching
 * ([WatchControl.getRecentStarts]). Each start extends the time.
 */
class WatchService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            if (controller.tick(this@WatchService)) handler.postDelayed(this, TICK_MILLIS)
            else stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        controller.running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startOngoingForeground(NOTIFICATION_ID, AppNotificationChannel.GPS, getString(R.string.app_name),
                getString(R.string.btn_tracking), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Every start or extension asks for fixes at once.
        handler.removeCallbacks(tick)
        tick.run()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        controller.stopped()
        stopForeground(true)
        super.onDestroy()
    }

    /** The watch state of this process; [WatchService.controller] is its one instance. */
    class WatchControl internal constructor() {
        @Volatile
        internal var running = false
        @Volatile
        private var ticking = false
        @Volatile
        private var until = 0L
        /** Watching member id → end of that member's watch. */
        private val watchers = HashMap<String, Long>()

        /**
         * Starts the service, or extends its time if it runs. [watcherId] is the member who asked to
         * watch this one (null: no watcher, only a fresh accurate position). Without the location
         * permission there is nothing to watch.
         */
        @JvmOverloads
        fun startOrExtend(ctx: Context, watcherId: String? = null) {
            if (!ctx.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return
            val now = now()
            synchronized(watchers) {
                if (watcherId != null) watchers[watcherId] = now + WATCH_MILLIS
                until = maxOf(until, now + if (watcherId != null) WATCH_MILLIS else RUN_MILLIS)
            }
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, WatchService::class.java))
            } catch (e: IllegalStateException) {
                Log.w("WatchService", "Not allowed to start now", e)
            }
        }

        fun isRunning(): Boolean = running

        /** True while the service keeps asking for fixes (its time is not up). */
        fun isTicking(): Boolean = ticking

        /** The members whose watch is still on. */
        fun getRecentStarts(): Set<String> = synchronized(watchers) {
            val now = now()
            watchers.entries.removeAll { it.value <= now }
            HashSet(watchers.keys)
        }

        /** One tick of the service: asks for accurate fixes while its time lasts; false when it is up. */
        internal fun tick(ctx: Context): Boolean {
            ticking = now() < until
            if (ticking) GPSControl.requester.requestLocationUpdates(ctx, true)
            return ticking
        }

        internal fun stopped() {
            running = false
            ticking = false
            synchronized(watchers) {
                watchers.clear()
                until = 0L
            }
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 20417
        /** Under the 7.1 s a forced request lasts, so the forced updates go on without a gap. */
        private const val TICK_MILLIS = 5000L
        /** How long a start without a watcher runs. */
        private const val RUN_MILLIS = 60000L
        /** How long one watch request lasts. */
        private const val WATCH_MILLIS = 300000L

        @JvmField
        val controller = WatchControl()
    }
}
