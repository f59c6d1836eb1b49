package com.norleren.gl.maps;

import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;

/**
 * A geozone on the Yandex map: its flag placemark and its area circle, shown, hidden and removed as
 * one (the Yandex twin of ZoneWrapper).
 */
public final class MapFlagCircle implements ZoneFlag {
    private final PlacemarkMapObject flag;
    private final CircleMapObject circle;

    public MapFlagCircle(PlacemarkMapObject flag, CircleMapObject circle) {
        this.flag = flag;
        this.circle = circle;
    }

    @Override
    public void setVisible(boolean visible) {
        flag.setVisible(visible);
        circle.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return flag.isVisible();
    }

    @Override
    public void remove() {
        GeoUtils.removeMapObject(flag);
        GeoUtils.removeMapObject(circle);
    }

    /** Selection goes to the flag only: a selected flag can be dragged. */
    public void setFlagSelected(boolean selected) {
        flag.setDraggable(selected);
    }

    public boolean getFlagSelected() {
        return flag.isDraggable();
    }
}
