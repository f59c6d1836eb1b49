/*
 * Draws a bitmap scaled to the canvas width and clipped to a rectangle whose lower-left corner is
 * cut away by a quarter-ellipse arc. A white stroke then outlines that shape. The path, matrix and
 * arc bounds are reused on every draw. The stroke width is 2 dp, computed once and shared by all
 * instances.
 */
package com.norleren.gl.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CurvedBitmapDrawable extends Drawable {
    /**
     * Shared by all instances; the first constructor call to getStrokeThick computes it once.
     */
    private final static Lazy strokeThickLazy = LazyKt.lazy(StrokeWidthProvider.INSTANCE);
    private final Paint strokePaint;
    private final Path clipPath;
    private final Bitmap bitmap;
    private final Matrix matrix;
    private final RectF arcBounds;

    @Override
    public void draw(Canvas canvas) {
        final float canvasHeight = (float)canvas.getHeight();
        float canvasWidth = (float)canvas.getWidth();
        this.clipPath.reset();
        this.clipPath.moveTo(0.0F, 0.0F);
        this.clipPath.lineTo(canvasWidth, 0.0F);
        this.clipPath.lineTo(canvasWidth, canvasHeight);
        this.arcBounds.left = 0.0F;
        // This is the horizontal extent of the arc's oval, not a radius. Example: for a 200x100
        // canvas, the bounds are 0..300 by 0..100. The arc runs from (150,100) on the bottom edge
        // to (0,50) on the left edge.
        float radius = 3.0F * canvasWidth / 2.0F;
        this.arcBounds.right = radius;
        this.arcBounds.top = 0.0F;
        this.arcBounds.bottom = canvasHeight;
        // arcTo first draws a straight line from (width,height) to the arc's start point.
        this.clipPath.arcTo(this.arcBounds, 90.0F, 90.0F);
        this.clipPath.lineTo(0.0F, 0.0F);
        this.clipPath.close();
        canvas.save();
        canvas.clipPath(this.clipPath);
        // The same factor is used on both axes, so a taller bitmap is cropped by the clip and a
        // shorter one leaves the bottom of the shape empty.
        float scale = (float) canvas.getWidth() / (float) this.bitmap.getWidth();
        this.matrix.setScale(scale, scale);
        canvas.drawBitmap(this.bitmap, this.matrix, null);
        // The clip is restored before stroking so the outline is not clipped to the shape.
        canvas.restore();
        canvas.drawPath(this.clipPath, this.strokePaint);
    }

    /**
     * Alpha and the color filter are ignored; neither paint used in draw changes.
     */
    @Override
    public void setAlpha(int alpha) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static final StrokeConfig config = new StrokeConfig();

    public CurvedBitmapDrawable(Bitmap bitmap) {
        super();
        this.bitmap = bitmap;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is read once here, not on each draw.
        paint.setStrokeWidth(config.getStrokeThick());
        this.strokePaint = paint;
        this.clipPath = new Path();
        this.arcBounds = new RectF();
        this.matrix = new Matrix();
    }

    public static Lazy getStrokeThickLazy() {
        return strokeThickLazy;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    private static final class StrokeConfig {
        final public float getStrokeThick() {
            // The lazy value is a boxed float from StrokeWidthProvider, so it is unboxed through
            // Number.
            return ((Number) getStrokeThickLazy().getValue()).floatValue();
        }
        private StrokeConfig() {}
    }
}
