package com.norleren.gl.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

class GoogleMarker(
    private val marker: Marker
) : TimedLatLng {
    /**
     * Position and time are read once at construction, not on each access.
     */
    override val position: LatLng = marker.position!!
    override fun setVisible(isVisible: Boolean) {
        marker.isVisible = isVisible
    }

    override fun isVisible() = marker.isVisible
    override fun remove() = marker.remove()
    override val time: Long = marker.tag as Long
}
