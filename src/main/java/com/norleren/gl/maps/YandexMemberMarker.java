/*
 * Represents a member on the map as a placemark plus an accuracy circle that move, show and hide
 * together. Position changes update both while keeping the circle's current radius. Visibility
 * changes apply to both, but isVisible reports only the placemark. The radius field is a cached
 * copy that setRadius writes and getRadius returns.
 */
package com.norleren.gl.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.runtime.image.ImageProvider;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class YandexMemberMarker implements MemberMarker {

    private final PlacemarkMapObject marker;
    private final CircleMapObject circle;
    /**
     * Starts as the circle's radius at construction. setCircleRadius alone does not update it, so
     * it can differ from the drawn circle.
     */
    private double radius;

    @Override
    public void setRadius(double value) {
        this.radius = value;
        setCircleRadius(value);
    }

    @Override
    public void setAlpha(float value) {
        marker.setOpacity(value);
    }

    @Override
    public void setIcon(@NotNull Bitmap bitmap) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        this.marker.setIcon(ImageProvider.fromBitmap(bitmap));
        // Anchor (0.5, 1.0) puts the bottom-centre of the bitmap on the member's position.
        this.marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
    }

    @Override
    public void setPosition(@NotNull LatLng value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        Point point = GeoUtils.toPoint(value);
        marker.setGeometry(point);
        // A new Circle is built because only the centre changes, and reading the old radius keeps
        // the accuracy ring the same size.
        this.circle.setGeometry(new Circle(point, this.circle.getGeometry().getRadius()));
    }

    @Override
    public void setVisible(boolean visible) {
        this.marker.setVisible(visible);
        this.circle.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return marker.isVisible();
    }

    @Override
    public void remove() {
        GeoUtils.removeMapObject(this.marker);
        GeoUtils.removeMapObject(this.circle);
    }

    @Override
    public void setCircleRadius(double value) {
        try {
            // A zero radius is drawn as 1. Any exception from the map object is swallowed, and the
            // previous geometry remains.
            this.circle.setGeometry(new Circle(circle.getGeometry().getCenter(), value == 0.0D ? 1.0F : (float) value));
        } catch (Exception e) {
        }

    }

    @Override
    public void setZIndex(float value) {
        marker.setZIndex(value);
    }

    @Override
    public void setRotation(float rotation) {
        marker.setDirection(rotation);
    }

    @Override
    public double getRadius() {
        return radius;
    }

    public YandexMemberMarker(@NotNull PlacemarkMapObject marker, @NotNull CircleMapObject circle) {

        super();
        Intrinsics.checkParameterIsNotNull(marker, "marker");
        Intrinsics.checkParameterIsNotNull(circle, "circle");
        this.marker = marker;
        this.circle = circle;
        radius = circle.getGeometry().getRadius();
    }
}
