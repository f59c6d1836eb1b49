/*
 * One-argument Kotlin function passed to MemberPhoto.loadMarker. When the photo bitmap arrives, it
 * becomes the marker icon through MemberWrapper.setIcon, which handles the thread switch.
 */
package com.norleren.gl.maps;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class MarkerImageCallback extends Lambda implements Function1 {
    final MemberWrapper marker;

    MarkerImageCallback(MemberWrapper memberWrapper) {
        super(1);
        marker = memberWrapper;
    }

    public final void applyMarkerImage(Bitmap markerImage) {
        Intrinsics.checkParameterIsNotNull(markerImage, "markerImage");
        marker.setIcon(markerImage);
    }

    @Override
    public Object invoke(Object value) {
        // The argument must be a non-null Bitmap; anything else fails the cast or the null check.
        applyMarkerImage((Bitmap) value);
        return Unit.INSTANCE;
    }
}
