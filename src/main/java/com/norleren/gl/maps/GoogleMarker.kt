package com.norleren.gl.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.d_2

class GoogleMarker(
    private val marker: d_2
) : TimedLatLng {
    /**
     * Position and time are read once at construction, not on each access.
     */
    override val position: LatLng = marker.b()!!
    override fun setVisible(isVisible: Boolean) {
        marker.b(isVisible)
    }

    override fun isVisible() = marker.d()
    override fun remove() = marker.a()
    override val time: Long = marker.e() as Long
}
