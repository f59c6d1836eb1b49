// Stand-in for Google Maps (play-services-maps, not served here): plain stand-in, written from the app's callers.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on the map (radius in metres), kept as set; remove() takes it off its map. */
public final class Circle {
    private final List<Circle> map;
    private LatLng center;
    private double radius;
    private int strokeColor;
    private final int fillColor;
    private boolean visible;

    /** Made by GoogleMap.addCircle, which keeps it in its list. */
    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        visible = options.visible;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
