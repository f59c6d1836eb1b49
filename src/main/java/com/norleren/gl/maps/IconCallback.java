/*
 * Adapts a YandexMemberMarker to a one-argument Kotlin function, so a loaded bitmap can be handed
 * straight to the marker as its icon. invoke casts its argument to Bitmap and forwards it.
 */
package com.norleren.gl.maps;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class IconCallback extends Lambda implements Function1 {
    final YandexMemberMarker marker;

    public final void applyIcon(@NotNull Bitmap it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        marker.setIcon(it);
    }

    public Object invoke(Object bitmap) {
        this.applyIcon((Bitmap) bitmap);
        return Unit.INSTANCE;
    }

    IconCallback(YandexMemberMarker marker) {
        // Arity 1 matches the single bitmap argument that invoke expects.
        super(1);
        this.marker = marker;
    }
}
