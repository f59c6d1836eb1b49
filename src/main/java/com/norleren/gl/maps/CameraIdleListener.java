package com.norleren.gl.maps;

import c.d.a.a_2;
import c.d.b.j;
import com.google.android.gms.maps.GoogleMap;

/**
 * Installed by GoogleMapController.setCameraIdleCallback; each call from the map runs the stored
 * callback.
 */
final class CameraIdleListener implements GoogleMap.a_2 {
    private final a_2 onIdle;

    CameraIdleListener(a_2 callback) {
        onIdle = callback;
    }

    @Override
    public final void a() {
        j.a(onIdle.invoke(), "invoke(...)");
    }
}
