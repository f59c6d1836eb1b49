/*
 * Overlay that has a map position and a time value, as returned for history points.
 */
package com.norleren.gl.maps;

import com.google.android.gms.maps.model.LatLng;

public interface TimedLatLng extends Overlay {
    LatLng getPosition();

    long getTime();
}
