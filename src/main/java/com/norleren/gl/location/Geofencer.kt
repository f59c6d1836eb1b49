package com.norleren.gl.location

import android.content.Context
import android.location.Location
import android.os.Build
import android.preference.PreferenceManager
import com.norleren.gl.KGL
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Geozone
import com.norleren.gl.session.getDouble
import com.norleren.gl.session.getKglFromContext
import com.norleren.gl.session.putDouble

/**
 * The geofences, checked by the app itself against the member's location fixes.
 *
 * Zone fences: every zone of the KGL zone store, plus zones handed to [addZone] that the store does
 * not hold yet. A fix is inside a zone while its distance to the centre is below the zone radius
 * plus the fix accuracy (the rule GPSControl uses too). The zone the member is in stays chosen
 * while a fix still reaches into it; otherwise the nearest zone that contains the fix is chosen,
 * or none (""). The verdict is kept in the "ggz" preference that GPSControl reads, and a verdict
 * other than UserData.currentZone is written there, whose setter sends the enter/leave push.
 *
 * Update area: a moving fence around the last place the location was shared from, with the radius
 * of the "update distance" setting (UserData.addUpdatesInterval). A fix outside it moves the area to
 * the fix and asks for accurate fixes at once, so the family sees where the member went.
 */
class Geofencer private constructor() {
    companion object {
        private const val VERDICT = "ggz"
        private const val AREA_LAT = "update_area_lat"
        private const val AREA_LNG = "update_area_lng"

        /** Zones added through [addZone] that the zone store does not hold yet, by name. */
        private val pending = HashMap<String, Geozone>()
        private var updateArea: Location? = null

        /**
         * Starts watching the fences: the update area comes back from the preferences (or starts at
         * the member's last fix), and the member's last fix is checked against the zones at once.
         */
        @Synchronized
        fun registerGeofences(ctx: Context) {
            restore(ctx)
            ctx.getKglFromContext().user.location?.let { evaluate(it, ctx) }
        }

        /**
         * Registers the fences again after location came back (permission granted, provider on):
         * the update area is dropped and starts again at the next fix.
         */
        @Synchronized
        fun refresh(ctx: Context) {
            updateArea = null
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(AREA_LAT).remove(AREA_LNG).apply()
            registerGeofences(ctx)
        }

        /** Checks a location fix against the update area and the zones. */
        @Synchronized
        fun checkLocation(location: Location, ctx: Context) {
            if (updateArea == null) restore(ctx)
            val area = updateArea
            if (area == null) {
                setUpdateArea(location, ctx)
            } else if (area.distanceTo(location) > UserData.addUpdatesInterval) {
                setUpdateArea(location, ctx)
                requestAccurateFixes(ctx)
            }
            evaluate(location, ctx)
        }

        /**
         * Watches a zone the zone store may not hold yet (a zone another member just made), and
         * checks the member's last fix against it.
         */
        @Synchronized
        fun addZone(ctx: Context, zone: Geozone) {
            pending[zone.name] = zone
            ctx.getKglFromContext().user.location?.let { evaluate(it, ctx) }
        }

        /**
         * Stops watching the zone [name] (it is being deleted). A verdict naming it is cleared, so
         * the next fix reports leaving it.
         */
        @Synchronized
        fun removeGeofence(name: String) {
            pending.remove(name)
            val kgl = KGL.appRef?.get() ?: return
            val prefs = PreferenceManager.getDefaultSharedPreferences(kgl)
            if (prefs.getString(VERDICT, "") == name) prefs.edit().putString(VERDICT, "").apply()
        }

        /** Moves the update area to [location] (the update distance changed, or the member moved out). */
        @Synchronized
        fun updateGeofence(location: Location, ctx: Context) {
            setUpdateArea(location, ctx)
        }

        private fun restore(ctx: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (updateArea == null && prefs.contains(AREA_LAT) && prefs.contains(AREA_LNG)) {
                updateArea = Location("update_area").apply {
                    latitude = prefs.getDouble(AREA_LAT, 0.0)
                    longitude = prefs.getDouble(AREA_LNG, 0.0)
                }
            }
        }

        private fun setUpdateArea(location: Location, ctx: Context) {
            updateArea = Location(location)
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putDouble(AREA_LAT, location.latitude)
                    .putDouble(AREA_LNG, location.longitude)
                    .apply()
        }

        /** A short run of accurate fixes: through WatchService on N and later, else a forced request. */
        private fun requestAccurateFixes(ctx: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) WatchService.controller.startOrExtend(ctx)
            else GPSControl.requester.requestLocationUpdates(ctx, true)
        }

        private fun evaluate(location: Location, ctx: Context) {
            val kgl = ctx.getKglFromContext()
            // Zone pushes need the family.
            if (kgl.familyState != 0) return
            val fences = LinkedHashMap<String, Geozone>()
            synchronized(kgl.geozones) {
                for (zone in kgl.geozones.values) fences[zone.name] = zone
            }
            // Once the store holds a zone of that name, its copy counts.
            pending.keys.removeAll(fences.keys)
            fences.putAll(pending)

            val current = UserData.currentZone
            val verdict = zoneAt(location, fences.values, current)
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(VERDICT, verdict).apply()
            if (verdict != current) UserData.currentZone = verdict
        }

        private fun zoneAt(location: Location, fences: Collection<Geozone>, current: String): String {
            var nearest = ""
            var nearestDistance = Float.MAX_VALUE
            for (zone in fences) {
                val distance = location.distanceTo(zone.loc)
                if (distance < zone.radius + location.accuracy) {
                    if (zone.name == current) return current
                    if (distance < nearestDistance) {
                        nearest = zone.name
                        nearestDistance = distance
                    }
                }
            }
            return nearest
        }
    }
}
