/*
 * Overlay that can also be moved to a new position.
 */
package com.norleren.gl.maps;

import com.google.android.gms.maps.model.LatLng;

public interface Pointer extends Overlay {
    void setPosition(LatLng value);
}
