/*
 * Adapts a Yandex MapKit placemark to TimedLatLng, reading position and time from the placemark on
 * every call instead of caching them.
 */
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
    override fun remove() = GeoUtils.removeMapObject(placemark)
    override fun getPosition(): LatLng = GeoUtils.toLatLng(placemark.geometry)
    /**
     * userData must hold a Long; any other value throws ClassCastException here on each read.
     */
    override fun getTime() = placemark.userData as Long
}
