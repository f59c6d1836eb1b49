// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {
    /**
     * This stub fixes the geometry at creation, unlike MapKit's PolylineMapObject, which can also
     * replace it with setGeometry.
     */
    private final Polyline geometry;
    private int strokeColor;
    private float strokeWidth;
    private float dashLength;
    private float gapLength;

    PolylineMapObject(MapObjectCollection parent, Polyline geometry) {
        super(parent);
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public float getDashLength() {
        return dashLength;
    }

    public void setDashLength(float length) {
        dashLength = length;
    }

    public float getGapLength() {
        return gapLength;
    }

    public void setGapLength(float length) {
        gapLength = length;
    }
}
