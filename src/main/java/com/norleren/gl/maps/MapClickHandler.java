/*
 * Adapts a no-argument callback to the Google Maps click listener. The callback runs on every map
 * tap, and the clicked point is ignored.
 */
package com.norleren.gl.maps;

import kotlin.jvm.functions.Function0;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class MapClickHandler implements GoogleMap.OnMapClickListener {
    final Function0 callback;

    MapClickHandler(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onMapClick(LatLng point) {
        callback.invoke();
    }
}
