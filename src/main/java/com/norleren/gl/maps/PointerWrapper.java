/*
 * Implements Pointer over a single Google Maps marker from GoogleMapController.addPointer.
 * Position, visibility and removal are forwarded straight to the marker, which has no snippet, so
 * taps on it are ignored.
 */
package com.norleren.gl.maps;

import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public final class PointerWrapper implements Pointer {
    private final Marker marker;

    public PointerWrapper(Marker pointer) {
        Intrinsics.checkParameterIsNotNull(pointer, "pointer");
        marker = pointer;
    }

    @Override
    public void setPosition(LatLng value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        marker.setPosition(value);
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
        marker.remove();
    }
}
