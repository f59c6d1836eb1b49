package com.norleren.gl.maps;

import c.d.b.j;
import com.google.android.gms.maps.model.Polyline;

/**
 * Adapts a Google Maps polyline to the Route interface; every call goes straight to the wrapped
 * line.
 */
public final class PolylineWrapper implements Route {
    private final Polyline polyline;

    public PolylineWrapper(Polyline line) {
        j.b(line, "line");
        polyline = line;
    }

    @Override
    public void setVisible(boolean visible) {
        polyline.a(visible);
    }

    @Override
    public boolean isVisible() {
        return polyline.b();
    }

    @Override
    public void remove() {
        polyline.a();
    }
}
