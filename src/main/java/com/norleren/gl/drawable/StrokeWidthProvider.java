package com.norleren.gl.drawable;

import c.d.a.a_2;
import c.d.b.k;

import com.d.a.b.h;

/**
 * Supplies the stroke width for CurvedBitmapDrawable.
 */
final class StrokeWidthProvider extends k implements a_2 {

    public static final StrokeWidthProvider INSTANCE = new StrokeWidthProvider();

    public final float computeStrokeWidth() {
        float dpToPx = h.a(2);
        return dpToPx;
    }

    @Override
    public Object invoke() {
        // Returned boxed. The reader unboxes it through Number.floatValue.
        return this.computeStrokeWidth();
    }

    StrokeWidthProvider() {
        super(0);
    }
}
