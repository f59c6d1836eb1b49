package com.norleren.gl.maps;

import c.d.a.a_2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Forwards map clicks to the callback; the clicked position is dropped.
 */
final class MapClickHandler implements GoogleMap.b_2 {
    final a_2 callback;

    MapClickHandler(a_2 callback) {
        this.callback = callback;
    }

    @Override
    public final void a(LatLng point) {
        callback.invoke();
    }
}
