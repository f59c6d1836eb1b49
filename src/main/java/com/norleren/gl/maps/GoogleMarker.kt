/*
 * Wraps a Google Maps marker as a TimedLatLng. Position and time are read once at construction,
 * while visibility and removal act on the live marker.
 */
package com.norleren.gl.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

class GoogleMarker(
    private val marker: Marker
) : TimedLatLng {
    private val position: LatLng = marker.position!!
    override fun getPosition() = position
    override fun setVisible(isVisible: Boolean) {
        marker.isVisible = isVisible
    }

    override fun isVisible() = marker.isVisible
    override fun remove() = marker.remove()
    /**
     * The marker's tag must already hold a Long, or construction fails with ClassCastException.
     */
    private val time: Long = marker.tag as Long
    override fun getTime() = time
}
