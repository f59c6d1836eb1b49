/*
 * Adapts a Kotlin no-argument callback to the Google Maps camera-idle listener, invoking it
 * whenever the camera stops moving and failing if it returns null.
 */
package com.norleren.gl.maps;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.maps.GoogleMap;

final class CameraIdleListener implements GoogleMap.OnCameraIdleListener {
    private final Function0 onIdle;

    CameraIdleListener(Function0 callback) {
        onIdle = callback;
    }

    @Override
    public final void onCameraIdle() {
        Intrinsics.checkExpressionValueIsNotNull(onIdle.invoke(), "invoke(...)");
    }
}
