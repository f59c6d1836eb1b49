// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
// Nothing is drawn: the map keeps its objects, camera, night mode and settings in memory, answers the visible region
// with a plain Web Mercator over its view's size, and fires the listeners the app registers when it is used (tap,
// longTap, tapObject and dragObject below act as the user).
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.logo.Logo;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MapObjectCollection mapObjects = new MapObjectCollection(null);
    private final Logo logo = new Logo();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final List<InputListener> inputListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);
    private boolean nightModeEnabled;
    private boolean fastTapEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    /** The map of a MapView, sized by that view. */
    public Map(View view) {
        this.view = view;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public Logo getLogo() {
        return logo;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera now; the camera listeners hear the finished move once the animation's time has passed. */
    public void move(CameraPosition position, Animation animation, final CameraCallback callback) {
        camera = new CameraPosition(position.getTarget(), Math.max(0f, Math.min(21f, position.getZoom())),
                position.getAzimuth(), position.getTilt());
        final CameraPosition moved = camera;
        main.postDelayed(() -> {
            for (CameraListener l : new ArrayList<>(cameraListeners)) l.onCameraPositionChanged(this, moved, CameraUpdateSource.APPLICATION, true);
            if (callback != null) callback.onMoveFinished(true);
        }, animation == null ? 0 : (long) (animation.getDuration() * 1000));
    }

    /** The camera that shows the box: centred on it, zoomed to fit the view, north up, no tilt. */
    public CameraPosition cameraPosition(BoundingBox box) {
        Point sw = box.getSouthWest();
        Point ne = box.getNorthEast();
        double spanX = x(ne.getLongitude()) - x(sw.getLongitude());
        double spanY = y(sw.getLatitude()) - y(ne.getLatitude());
        double world = 256.0 * metrics().density;
        double zx = spanX > 0 ? Math.log(width() / (spanX * world)) / Math.log(2) : 21;
        double zy = spanY > 0 ? Math.log(height() / (spanY * world)) / Math.log(2) : 21;
        Point center = new Point((sw.getLatitude() + ne.getLatitude()) / 2, (sw.getLongitude() + ne.getLongitude()) / 2);
        return new CameraPosition(center, (float) Math.max(0, Math.min(21, Math.min(zx, zy))), 0f, 0f);
    }

    public VisibleRegion getVisibleRegion() {
        int w = width();
        int h = height();
        return new VisibleRegion(screenToWorld(0, 0), screenToWorld(w, 0), screenToWorld(0, h), screenToWorld(w, h));
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void addInputListener(InputListener listener) {
        inputListeners.add(listener);
    }

    public boolean isNightModeEnabled() {
        return nightModeEnabled;
    }

    public void setNightModeEnabled(boolean enabled) {
        nightModeEnabled = enabled;
    }

    public boolean isFastTapEnabled() {
        return fastTapEnabled;
    }

    public void setFastTapEnabled(boolean enabled) {
        fastTapEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    // The user's gestures (not MapKit's API): each fires what the real map fires for it.
    public void tap(Point point) {
        for (InputListener l : new ArrayList<>(inputListeners)) l.onMapTap(this, point);
    }

    public void longTap(Point point) {
        for (InputListener l : new ArrayList<>(inputListeners)) l.onMapLongTap(this, point);
    }

    /** A tap on the object: its tap listeners, then its collections', until one consumes it; else a map tap. */
    public void tapObject(MapObject object, Point point) {
        for (MapObject o = object; o != null; o = o.getParent())
            for (MapObjectTapListener l : new ArrayList<>(o.tapListeners))
                if (l.onMapObjectTap(object, point)) return;
        tap(point);
    }

    /** A drag of a draggable placemark to the point: drag start, drag, drag end. */
    public void dragObject(PlacemarkMapObject placemark, Point to) {
        if (!placemark.isDraggable()) return;
        MapObjectDragListener l = placemark.getDragListener();
        if (l != null) l.onMapObjectDragStart(placemark);
        placemark.setGeometry(to);
        if (l != null) l.onMapObjectDrag(placemark, to);
        if (l != null) l.onMapObjectDragEnd(placemark);
    }

    private Point screenToWorld(double sx, double sy) {
        double world = 256.0 * metrics().density * Math.pow(2, camera.getZoom());
        double wx = (x(camera.getTarget().getLongitude()) * world + sx - width() / 2.0) / world;
        double wy = (y(camera.getTarget().getLatitude()) * world + sy - height() / 2.0) / world;
        return new Point(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360.0 - 180.0);
    }

    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }
}
