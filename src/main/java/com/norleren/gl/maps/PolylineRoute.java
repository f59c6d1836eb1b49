/*
 * Wraps a polyline map object as a Route, so callers can show, hide, query or delete a drawn
 * segment without touching the map SDK. Every call is forwarded to the single stored polyline.
 */
package com.norleren.gl.maps;

import com.yandex.mapkit.map.PolylineMapObject;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PolylineRoute implements Route {

    private final PolylineMapObject line;

    @Override
    public void setVisible(boolean visible) {
        line.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return line.isVisible();
    }

    @Override
    public void remove() {
        GeoUtils.removeMapObject(line);
    }

    public PolylineRoute(@NotNull PolylineMapObject line) {
        super();
        Intrinsics.checkParameterIsNotNull(line, "line");
        this.line = line;
    }
}
