// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

/** Something on the map, kept as set: user data, z-index, visibility, dragging and its listeners. */
public class MapObject {
    private final MapObjectCollection parent;
    private Object userData;
    private float zIndex;
    private boolean visible = true;
    private boolean draggable;
    private MapObjectDragListener dragListener;
    /**
     * This stub keeps tap listeners by strong reference, unlike MapKit, which does not retain a
     * tap listener, so there an unreferenced listener can be collected.
     */
    final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    MapObject(MapObjectCollection parent) {
        this.parent = parent;
    }

    public MapObjectCollection getParent() {
        return parent;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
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

    MapObjectDragListener getDragListener() {
        return dragListener;
    }

    public void setDragListener(MapObjectDragListener listener) {
        dragListener = listener;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }
}
