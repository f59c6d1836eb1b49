package com.norleren.gl.maps;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObject;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Converts between Google LatLng and MapKit Point, keeping latitude first and longitude second.
 */
public final class GeoUtilsKt {
    @NotNull
    public static final LatLng toLatLng(@NotNull Point $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        return new LatLng($receiver.getLatitude(), $receiver.getLongitude());
    }

    @NotNull
    public static final Point toPoint(@NotNull LatLng $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        return new Point($receiver.latitude, $receiver.longitude);
    }

    /**
     * Any exception from removal is swallowed, so the wrappers' remove() never throws from here.
     */
    public static final void removeMapObject(@NotNull MapObject $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        try {
            $receiver.getParent().remove($receiver);
        } catch (Exception e) {
        }
    }
}
