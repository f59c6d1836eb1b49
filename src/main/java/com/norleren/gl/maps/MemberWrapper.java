/*
 * Keeps a member's marker and accuracy circle in step. Position, visibility and removal apply to
 * both objects, while alpha, rotation, icon and z-index go to the marker only. The stored radius
 * lets setCircleRadius shrink the drawn circle and getRadius restore it later, as RadiusUpdater
 * does.
 */
package com.norleren.gl.maps;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public final class MemberWrapper implements MemberMarker {
    private final Marker marker;
    private final Circle accuracyCircle;
    /**
     * Last accuracy radius set through setRadius, starting from the circle's radius at
     * construction. setCircleRadius does not change it.
     */
    private double radius;

    public MemberWrapper(Marker marker,
                         Circle circle) {
        Intrinsics.checkParameterIsNotNull(marker, "marker");
        Intrinsics.checkParameterIsNotNull(circle, "circle");
        this.marker = marker;
        accuracyCircle = circle;
        radius = accuracyCircle.getRadius();
    }

    @Override
    public void setRadius(double value) {
        accuracyCircle.setRadius(value);
        radius = value;
    }

    @Override
    public void setAlpha(float alpha) {
        marker.setAlpha(alpha);
        // The accuracy outline shows only at full opacity. Any lower alpha, such as 0.5 for a
        // dimmed member, makes the stroke fully transparent.
        accuracyCircle.setStrokeColor(alpha == 1.0f ? org.jetbrains.anko.ColorsKt.getOpaque(1938386) : 0);
    }

    @Override
    public void setIcon(Bitmap bitmap) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        // On the UI thread the icon is set directly; otherwise the change is posted to the UI
        // handler. In both paths any exception from building or setting the icon is swallowed, and
        // the marker keeps its previous icon.
        if (com.droid.extensions.uithread.UiThreadKt.isUiThread())
            try {
                getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            } catch (Exception ignored) {
            }
        else
            // Marker icons must be changed on the UI thread.
            com.droid.extensions.uithread.UiThread.getHandler().post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    } catch (Exception ignored) {
                    }
                }
            });
    }

    @Override
    public void setPosition(LatLng value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        marker.setPosition(value);
        accuracyCircle.setCenter(value);
    }

    @Override
    public void setVisible(boolean visible) {
        marker.setVisible(visible);
        accuracyCircle.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        // Reports only the marker's visibility. setVisible keeps the circle in step with it.
        return marker.isVisible();
    }

    @Override
    public void remove() {
        marker.remove();
        accuracyCircle.remove();
    }

    @Override
    public void setCircleRadius(double circleRadius) {
        accuracyCircle.setRadius(circleRadius);
    }

    @Override
    public void setRotation(float rotation) {
        marker.setRotation(rotation);
    }

    @Override
    public double getRadius() {
        return radius;
    }

    public final Marker getMarker() {
        return marker;
    }

    @Override
    public void setZIndex(float zIndex) {
        marker.setZIndex(zIndex);
    }
}
