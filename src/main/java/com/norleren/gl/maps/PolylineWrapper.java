/*
 * Implements Route over one Google Maps polyline made by GoogleMapController.addRoute. It can only
 * show, hide and remove the line; the points and dash pattern are fixed at creation.
 */
package com.norleren.gl.maps;

import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.maps.model.Polyline;

public final class PolylineWrapper implements Route {
    private final Polyline polyline;

    public PolylineWrapper(Polyline line) {
        Intrinsics.checkParameterIsNotNull(line, "line");
        polyline = line;
    }

    @Override
    public void setVisible(boolean visible) {
        polyline.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return polyline.isVisible();
    }

    @Override
    public void remove() {
        polyline.remove();
    }
}
