package com.norleren.gl

import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.OneoffTask
import com.google.android.gms.gcm.Task
import com.google.android.gms.gcm.TaskParams
import com.norleren.gl.backend.ZoneNotification
import com.norleren.gl.location.GPSControl
import com.norleren.gl.location.Geofencer
import com.norleren.gl.session.getBestLastKnownLocation
import com.norleren.gl.session.getKglFromService

/**
 * Runs the app's scheduled one-off tasks:
 * - "push": a zone push that could not be delivered (ZoneNotification.defer) is sent again, from
 *   its extras t (type), v (value) and to (recipient);
 * - "next": the follow-up GPSControl schedules when a fix points to another zone than the current
 *   one. It lets the next coarse fused fix through ("fap"), checks the newest known fix against the
 *   geofences, which settle the zone, and asks for accurate fixes.
 */
class ScheduleService : GcmTaskService() {
    override fun onRunTask(params: TaskParams): Int = when (params.tag) {
        TAG_PUSH -> resendPush(params.extras)
        TAG_NEXT -> runNext()
        else -> GcmNetworkManager.RESULT_FAILURE
    }

    private fun resendPush(extras: Bundle?): Int {
        if (extras == null || !extras.containsKey("t")) return GcmNetworkManager.RESULT_FAILURE
        ZoneNotification(extras.getInt("t"), extras.getString("v") ?: "").send(extras.getString("to"))
        return GcmNetworkManager.RESULT_SUCCESS
    }

    private fun runNext(): Int {
        nextPending = false
        val kgl = getKglFromService()
        if (kgl.familyState != 0) return GcmNetworkManager.RESULT_SUCCESS
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("fap", true).apply()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).getBestLastKnownLocation()?.let {
            Geofencer.checkLocation(it, this)
        }
        GPSControl.requester.requestLocationUpdates(this, true)
        return GcmNetworkManager.RESULT_SUCCESS
    }

    companion object {
        private const val TAG_PUSH = "push"
        private const val TAG_NEXT = "next"
        /** The follow-up runs 30 s to 2 min after it is scheduled. */
        private const val NEXT_WINDOW_START = 30L
        private const val NEXT_WINDOW_END = 120L

        /** A follow-up is scheduled and has not run yet, so further requests wait for it. */
        @Volatile
        private var nextPending = false

        /** Schedules the follow-up run, unless one is already waiting. */
        @JvmStatic
        @Synchronized
        fun scheduleNext(ctx: Context) {
            if (nextPending) return
            nextPending = true
            GcmNetworkManager.getInstance(ctx).schedule(OneoffTask.Builder()
                    .setService(ScheduleService::class.java)
                    .setTag(TAG_NEXT)
                    .setExecutionWindow(NEXT_WINDOW_START, NEXT_WINDOW_END)
                    .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                    .build())
        }
    }
}
