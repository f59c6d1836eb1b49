// Stand-in for Google Maps (play-services-maps, not served here): plain stand-in, written from the app's callers.
// Nothing is drawn: the map keeps its markers, circles, polylines, type, style, padding and camera in memory, answers
// camera and projection calls with a plain Web Mercator over its fragment's view size, and fires the listeners the
// app registers when the map is used (click, clickMarker, dragMarker, longClick below act as the user).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static final float MIN_ZOOM = 2f;
    private final MapFragment fragment;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private float maxZoom = 21f;
    private int mapType = 1;
    private MapStyleOptions mapStyle;
    private final int[] padding = new int[4];
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Always reports success and does not check the style; the real map returns false when the
        // style cannot be parsed.
        return true;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        return line;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, like moveCamera; the real map animates, so its camera reaches the target
        // only when the animation ends.
        apply(update);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        if (camera.zoom > maxZoom) apply(CameraUpdateFactory.zoomTo(maxZoom));
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), padding.clone(), density());
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    // What the map holds (not Google's API): for tests.
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    // The user's gestures (not Google's API): each fires what the real map fires for it.
    public void click(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public void longClick(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    /** A tap on a marker: the listener may consume it; otherwise the camera centres on the marker. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        // Only centres the camera; the real default also opens the marker's info window.
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** A long press and drag of a draggable marker to the point: drag start, drag, drag end. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) return;
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        // Calls onMarkerDrag once; the real map calls it repeatedly while the finger moves.
        if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
    }

    private void apply(CameraUpdate update) {
        CameraPosition next = update.change.apply(this, camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        main.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    float zoomToFit(LatLngBounds bounds, int extraPadding) {
        // Before layout this uses the screen size; the real map throws IllegalStateException for a
        // newLatLngBounds update then.
        int w = width() - padding[0] - padding[2] - 2 * extraPadding;
        int h = height() - padding[1] - padding[3] - 2 * extraPadding;
        return Projection.zoomToFit(bounds, w, h, density());
    }

    private View view() {
        return fragment.getView();
    }

    private DisplayMetrics metrics() {
        View v = view();
        return v != null ? v.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    private int width() {
        View v = view();
        return v != null && v.getWidth() > 0 ? v.getWidth() : metrics().widthPixels;
    }

    private int height() {
        View v = view();
        return v != null && v.getHeight() > 0 ? v.getHeight() : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }
}
