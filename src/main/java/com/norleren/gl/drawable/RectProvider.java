package com.norleren.gl.drawable;

import android.graphics.RectF;

import c.d.a.a_2;
import c.d.b.k;

final class RectProvider extends k implements a_2 {

    public static final RectProvider INSTANCE = new RectProvider();

    /**
     * A new RectF has all edges at 0. CirclesDrawable relies on top and left keeping that value.
     */
    public final RectF newRect() {
        RectF rectF = new RectF();
        return rectF;
    }

    @Override
    public Object invoke() {
        return this.newRect();
    }

    RectProvider() {
        super(0);
    }
}
