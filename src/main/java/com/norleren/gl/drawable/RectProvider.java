/*
 * Returns a new empty RectF on each invoke, serving as the initializer for CirclesDrawable's
 * lazily created clip rectangle.
 */
package com.norleren.gl.drawable;

import android.graphics.RectF;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RectProvider extends Lambda implements Function0 {

    public static final RectProvider INSTANCE = new RectProvider();

    public final RectF newRect() {
        return new RectF();
    }

    @Override
    public Object invoke() {
        return this.newRect();
    }

    RectProvider() {
        super(0);
    }
}
