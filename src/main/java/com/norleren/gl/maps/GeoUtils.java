package com.norleren.gl.maps;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObject;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Converts between Google LatLng and MapKit Point, keeping latitude first and longitude second.
 */
public final class GeoUtils {
    @NotNull
    public static final LatLng toLatLng(@NotNull Point point) {
        Intrinsics.checkParameterIsNotNull(point, "point");
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    @NotNull
    public static final Point toPoint(@NotNull LatLng latLng) {
        Intrinsics.checkParameterIsNotNull(latLng, "latLng");
        return new Point(latLng.latitude, latLng.longitude);
    }

    /**
     * Any exception from removal is swallowed, so the wrappers' remove() never throws from here.
     */
    public static final void removeMapObject(@NotNull MapObject mapObject) {
        Intrinsics.checkParameterIsNotNull(mapObject, "mapObject");
        try {
            mapObject.getParent().remove(mapObject);
        } catch (Exception e) {
        }
    }
}
