/*
 * Wraps a map placemark as a Pointer and forwards position, visibility and removal to it.
 * Positions arrive as LatLng and are converted to map points with GeoUtils.toPoint before being
 * set as the geometry.
 */
package com.norleren.gl.maps;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.map.PlacemarkMapObject;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PointerMarker implements Pointer {

    @Override
    public void setPosition(@NotNull LatLng value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        marker.setGeometry(GeoUtils.toPoint(value));
    }

    @Override
    public void setVisible(boolean visible) {
        marker.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return marker.isVisible();
    }

    @Override
    public void remove() {
        GeoUtils.removeMapObject(marker);
    }

    /**
     * This is the only state, so visibility is whatever the placemark itself reports.
     */
    private final PlacemarkMapObject marker;

    public PointerMarker(@NotNull PlacemarkMapObject pointer) {
        super();
        Intrinsics.checkParameterIsNotNull(pointer, "pointer");
        this.marker = pointer;
    }
}
