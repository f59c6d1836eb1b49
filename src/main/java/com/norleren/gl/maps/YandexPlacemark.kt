package com.norleren.gl.maps

import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.map.PlacemarkMapObject

class YandexPlacemark(
    private val placemark: PlacemarkMapObject
) : TimedLatLng {
    override fun setVisible(isVisible: Boolean) {
        placemark.isVisible = isVisible
    }

    override fun isVisible() = placemark.isVisible
    override fun remove() = removeMapObject(placemark)
    /**
     * Read from the placemark on every access; time throws if userData is not a Long.
     */
    override val position: LatLng get() = placemark.geometry.toLatLng()
    override val time: Long get() = placemark.userData as Long
}
