// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A group of map objects; the map's root collection is Map.getMapObjects(). */
public class MapObjectCollection extends MapObject {
    private final List<MapObject> objects = new ArrayList<>();

    MapObjectCollection(MapObjectCollection parent) {
        super(parent);
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(this, point));
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image, IconStyle style) {
        PlacemarkMapObject placemark = addPlacemark(point);
        placemark.setIcon(image);
        placemark.setIconStyle(style);
        return placemark;
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(this, polyline));
    }

    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(this, circle, strokeColor, strokeWidth, fillColor));
    }

    public void remove(MapObject object) {
        objects.remove(object);
    }

    /** What the collection holds (not MapKit's API): for tests. */
    public List<MapObject> getObjects() {
        return Collections.unmodifiableList(objects);
    }

    private <T extends MapObject> T add(T object) {
        objects.add(object);
        return object;
    }
}
