package com.norleren.gl.maps;

import c.d.b.j;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Adapts one Google Maps marker to the Pointer interface; position, visibility and removal all go
 * to that marker alone.
 */
public final class PointerWrapper implements Pointer {
    private final Marker marker;

    public PointerWrapper(Marker pointer) {
        j.b(pointer, "pointer");
        marker = pointer;
    }

    @Override
    public void setPosition(LatLng value) {
        j.b(value, "value");
        marker.setPosition(value);
    }

    @Override
    public void setVisible(boolean visible) {
        marker.b(visible);
    }

    @Override
    public boolean isVisible() {
        return marker.d();
    }

    @Override
    public void remove() {
        marker.a();
    }
}
