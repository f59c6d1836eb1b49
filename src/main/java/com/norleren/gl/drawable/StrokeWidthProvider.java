/*
 * Converts 2 dp to pixels through dpToPx and returns the float boxed as an Object;
 * CurvedBitmapDrawable's static lazy calls it once and caches the result.
 */
package com.norleren.gl.drawable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.droid.extensions.views.ViewsKt;

final class StrokeWidthProvider extends Lambda implements Function0 {

    public static final StrokeWidthProvider INSTANCE = new StrokeWidthProvider();

    public final float computeStrokeWidth() {
        return ViewsKt.dpToPx(2);
    }

    @Override
    public Object invoke() {
        return this.computeStrokeWidth();
    }

    StrokeWidthProvider() {
        super(0);
    }
}
