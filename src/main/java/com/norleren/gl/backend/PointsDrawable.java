/*
 * Draws a timeline strip: a filled band across the middle of the canvas, then one vertical line
 * per TimedLatLng at an x position proportional to its time between the first and last points'
 * times. The constructor reads that time range from the list's ends, so the list is read as
 * ordered by time and must be non-empty, because first and last throw on an empty list.
 */
package com.norleren.gl.backend;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

import com.norleren.gl.maps.TimedLatLng;

import java.util.List;

import org.jetbrains.anko.ColorsKt;

public final class PointsDrawable extends Drawable {
    private final List<TimedLatLng> points;
    private final Paint paint;
    private final long maxTime;
    private final long minTime;

    @Override
    public void draw(Canvas canvas) {
        Intrinsics.checkParameterIsNotNull(canvas, "canvas");
        // Leaves 16.7% of the height above and below the band. For height 600, top is 100.2 and
        // bottom is 499.8.
        float top = (((float) canvas.getHeight()) * 0.167f);
        float bottom = (((float) canvas.getHeight()) - top);
        this.paint.setColor(ColorsKt.getOpaque(3357258));
        canvas.drawRect(0.0f, top, (float) canvas.getWidth(), bottom, this.paint);
        // Pixels per time unit. For width 1000, minTime 0 and maxTime 500, scale is 2, and a point
        // at time 250 lands at x 500.
        float scale = ((float) canvas.getWidth()) / ((float) (this.maxTime - this.minTime));
        this.paint.setColor(ColorsKt.getOpaque(51104));
        for (TimedLatLng latlng : this.points) {
            float x = ((float) (latlng.getTime() - this.minTime)) * scale;
            canvas.drawLine(x, top, x, bottom, this.paint);
        }
    }

    /**
     * Alpha and colour filters are not applied; the band and lines always use the fixed opaque
     * colours set in draw.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public PointsDrawable(List<? extends TimedLatLng> list) {
        Intrinsics.checkParameterIsNotNull(list, "points");
        this.points = (List) list;
        Paint paint = new Paint();
        // Sets the width of the point lines drawn in draw.
        paint.setStrokeWidth(com.droid.extensions.views.ViewsKt.dpToPx(2));
        this.paint = paint;
        this.maxTime = kotlin.collections.CollectionsKt.last(this.points).getTime();
        this.minTime = kotlin.collections.CollectionsKt.first(this.points).getTime();
    }
}
