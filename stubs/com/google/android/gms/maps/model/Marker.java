// Stand-in for Google Maps (play-services-maps, not served here): plain stand-in, written from the app's callers.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map, kept as set; remove() takes it off its map. */
public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Fixed at creation: unlike Maps, this stub has no setSnippet.
     */
    private final String snippet;
    private Object tag;
    private float alpha;
    private float rotation;
    private boolean visible;
    private boolean draggable;

    /** Made by GoogleMap.addMarker, which keeps it in its list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        // Anchor and flat from the options are dropped here, while Maps keeps both on the marker.
        this.map = map;
        position = options.position;
        icon = options.icon;
        snippet = options.snippet;
        alpha = options.alpha;
        rotation = options.rotation;
        visible = options.visible;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    private float zIndex;

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
