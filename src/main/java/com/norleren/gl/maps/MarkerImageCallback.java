package com.norleren.gl.maps;

import android.graphics.Bitmap;

import c.d.a.b_2;
import c.d.b.j;
import c.d.b.k;
import c.q;

/**
 * Receives a loaded member photo and applies it as that member's marker icon through
 * MemberWrapper.setIcon.
 */
final class MarkerImageCallback extends k implements b_2 {
    final MemberWrapper marker;

    MarkerImageCallback(MemberWrapper memberWrapper) {
        super(1);
        marker = memberWrapper;
    }

    public final void applyMarkerImage(Bitmap markerImage) {
        j.b(markerImage, "markerImage");
        marker.setIcon(markerImage);
    }

    @Override
    public Object invoke(Object value) {
        applyMarkerImage((Bitmap) value);
        return q.a;
    }
}
