/*
 * Receives the Google map once it is ready and wraps it in a GoogleMapController. It installs the
 * controller on the activity and only then runs the activity's map setup.
 */
package com.norleren.gl.maps;

import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.norleren.gl.MainActivity;

final class MapReadyListener implements OnMapReadyCallback {
    final MainActivity activity;

    MapReadyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        Intrinsics.checkExpressionValueIsNotNull(map, "map");
        activity.setMapController(new GoogleMapController(map));
        activity.setupMap();
    }
}
