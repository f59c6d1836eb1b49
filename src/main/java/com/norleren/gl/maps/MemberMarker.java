/*
 * Overlay for one member: a marker with an accuracy circle. In MemberWrapper, setRadius records
 * the accuracy radius, while setCircleRadius only changes the drawn circle.
 */
package com.norleren.gl.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public interface MemberMarker extends Overlay {
    void setRadius(double radius);

    void setAlpha(float alpha);

    void setIcon(Bitmap bitmap);

    void setPosition(LatLng position);

    void setCircleRadius(double circleRadius);

    void setRotation(float rotation);

    double getRadius();

    void setZIndex(float zIndex);
}
