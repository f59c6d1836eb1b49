package com.norleren.gl.maps;

import c.d.b.j;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

/**
 * A geozone on the map: a flag marker plus its area circle, shown, hidden and removed as one.
 */
public final class ZoneWrapper implements ZoneFlag {
    private final Marker marker;
    private final Circle circle;

    public ZoneWrapper(Marker flag, Circle circle) {
        j.b(flag, "flag");
        j.b(circle, "circle");
        marker = flag;
        this.circle = circle;
    }

    @Override
    public void setVisible(boolean visible) {
        marker.b(visible);
        circle.a(visible);
    }

    @Override
    public boolean isVisible() {
        return marker.d();
    }

    @Override
    public void remove() {
        marker.a();
        circle.a();
    }

    @Override
    public void setFlagSelected(boolean selected) {
        // Selection goes to the flag marker only; the circle is left as it is.
        marker.a(selected);
    }
}
