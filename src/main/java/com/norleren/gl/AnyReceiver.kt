/*
 * Reacts to system broadcasts for low battery, boot, shutdown, Wi-Fi state, location providers and
 * ringer mode by updating the session's user record, sending it and raising ZoneNotification
 * alerts. Battery branches go through updateBatteryLevel, which writes a percentage into the user
 * record, negated while charging. The Wi-Fi branch compares against the companion's
 * lastWifiConnected flag, so only a change of connection starts location work. Actions not matched
 * by the when are ignored.
 */
package com.norleren.gl

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.media.AudioManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.preference.PreferenceManager
import com.norleren.gl.backend.Requirement
import com.norleren.gl.backend.UserData
import com.norleren.gl.backend.ZoneNotification
import com.norleren.gl.location.GPSControl
import com.norleren.gl.location.WatchService
import com.norleren.gl.session.getKglFromContext
import org.jetbrains.anko.audioManager
import org.jetbrains.anko.locationManager
import org.jetbrains.anko.notificationManager

class AnyReceiver : BroadcastReceiver() {
    /**
     * Uses the given intent or else the sticky battery intent; for example level 45 on scale 50
     * gives round(90.0) = 90, stored as -90 while charging but returned as 90. Returns 500 when
     * either extra is missing, so the shutdown check never treats a missing reading as low.
     */
    private fun updateBatteryLevel(context: Context, intent: Intent? = null): Int {
        val batteryIntent = intent ?: com.droid.extensions.device.stickyBatteryIntent(context)
        val rawLevel = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)

        return if (rawLevel != -1 && scale != -1) {
            val kgl = context.getKglFromContext()
            // Float division avoids integer truncation before rounding.
            val percentage = Math.round(100 * rawLevel.toFloat() / scale)
            try {
                kgl.user.batteryLevel = percentage
                if (batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) == android.os.BatteryManager.BATTERY_STATUS_CHARGING) {
                    kgl.user.batteryLevel *= -1
                }
            } catch (e: NullPointerException) {
                // ignored while the user data isn't available
            }
            // Still returned when the user isn't available, so callers always get the reading.
            percentage
        } else {
            500
        }
    }

    @SuppressLint("InlinedApi")
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            android.content.Intent.ACTION_BATTERY_LOW -> {
                updateBatteryLevel(context)
                context.getKglFromContext().user.send()
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                // Alerts at most once per hour: the stored time defaults to 0, so the first
                // broadcast always alerts, and since the time is rewritten on every broadcast, the
                // hour counts from the latest low-battery broadcast, not the latest alert.
                val lastTime = sp.getLong("ltbn", 0L)
                val currentTime = com.droid.extensions.time.now()
                if (currentTime - lastTime > 3600*1000) {
                    ZoneNotification(-4).send("par")
                }
                val spe = sp.edit()
                spe.putLong("ltbn", com.droid.extensions.time.now())
                spe.apply()
                spe.commit()

            }
            android.content.Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                val spe = sp.edit()
                // Each boot resets both stored strings.
                spe.putString("ggz", "")
                spe.putString("zone", "")
                spe.apply()
                spe.commit()
            }
            android.content.Intent.ACTION_SHUTDOWN, "com.htc.intent.action.QUICKBOOT_POWEROFF" -> {
                val level = updateBatteryLevel(context)
                // The returned percentage is positive even while charging, and the 500 sentinel
                // never passes this check.
                if (level < 3) {
                    ZoneNotification(-5).send("par")
                }
                context.getKglFromContext().user.send()
            }
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                // A missing network-info extra counts as disconnected.
                val connected = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)?.isConnected ?: false
                // lastWifiConnected starts true, so a connected broadcast right after the process
                // starts does nothing; only a disconnect followed by a reconnect starts location
                // updates.
                if (connected != lastWifiConnected) {
                    if (connected) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            WatchService.controller.startOrExtend(context)
                        } else {
                            GPSControl.requester.requestLocationUpdates(context, true)
                        }
                    }
                    lastWifiConnected = connected
                }
            }
            LocationManager.PROVIDERS_CHANGED_ACTION -> {
                val locationManager = context.locationManager

                if (Requirement.PROVIDER.isMet(context)) {
                    Requirement.PROVIDER.enforce(context)
                }
                if (Requirement.GPS.isMet(context)) {
                    Requirement.GPS.enforce(context)
                }
                // The alert is raised when either the GPS or the network provider is off; with
                // both on, notification 1685 is cancelled only for users whose role flag is false.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    ZoneNotification(-3).send("par")
                } else {
                    // cancel the notification once both providers are enabled
                    if (!context.getKglFromContext().user.role) {
                        context.notificationManager.cancel(1685)
                    }
                }
            }
            AudioManager.RINGER_MODE_CHANGED_ACTION -> {
                // A normal ringer gives 1; silent and vibrate both give -1. The value goes to the
                // static UserData.isSilent and to the user record, which is then sent.
                val silent = if (context.audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    1
                } else {
                    -1
                }
                UserData.isSilent = silent
                context.getKglFromContext().user.also {
                    it.silent = silent
                    it.send()
                }
            }
        }
    }

    companion object {
        /**
         * The boot actions and the HTC power-off action handled above are not in this list.
         */
        val monitoredActions = listOf(
            android.content.Intent.ACTION_BATTERY_LOW,
            android.content.Intent.ACTION_SHUTDOWN,
            WifiManager.NETWORK_STATE_CHANGED_ACTION,
            LocationManager.PROVIDERS_CHANGED_ACTION,
            AudioManager.RINGER_MODE_CHANGED_ACTION
        )

        private var lastWifiConnected = true;
    }
}
