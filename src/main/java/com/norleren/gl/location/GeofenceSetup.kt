package com.norleren.gl.location

import android.Manifest
import android.content.Context
import com.norleren.gl.session.hasPermission

/**
 * Geofencing at app start (KGL.onCreate): with the location permission, the fences are watched again
 * from the start of the process, so zone alerts go on after the app was killed or the phone restarted.
 */
object GeofenceSetup {
    @JvmStatic
    fun init(ctx: Context) {
        if (ctx.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) Geofencer.registerGeofences(ctx)
    }
}
