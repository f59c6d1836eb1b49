/*
 * Draws a flat background of five filled circles in a fixed palette, centered on the top edge.
 * They run from a canvas-height radius at the top-right corner down to a fifth of that radius at
 * one fifth of the width. A nonzero corner radius clips the drawing to a rounded rectangle first.
 * Before Lollipop, the clip uses a RectF that is created lazily.
 */
package com.norleren.gl.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.anko.ColorsKt;

public final class CirclesDrawable extends Drawable {
    private final Lazy rectLazy;
    private final Paint paint;
    private final Path clipPath;

    public CirclesDrawable(int cornerRadius) {
        super();
        this.cornerRadius = cornerRadius;
        this.paint = new Paint();
        // The RectF is only created on the first getRect call, which happens only on the
        // pre-Lollipop clipping path.
        this.rectLazy = LazyKt.lazy(RectProvider.INSTANCE);
        this.clipPath = new Path();
    }

    // Falls back to a zero corner radius when bit 0 of the mask is set
    public CirclesDrawable(int cornerRadius, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // The marker is not used. With mask 0 the given radius is kept, while any odd mask forces
        // 0.
        this((mask & 1) != 0 ? 0 : cornerRadius);
    }

    private float cornerRadius;

    @Override
    public void draw(Canvas canvas) {
        // A zero radius skips clipping entirely, which is what the no-argument constructor gives.
        // The clip is undone at the end, so it never stays on the caller's canvas.
        int saved = canvas.save();
        if (this.cornerRadius != 0) {
            clipPath.reset();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                clipPath.addRoundRect(0, 0,
                        canvas.getWidth(), canvas.getHeight(),
                        this.cornerRadius, this.cornerRadius, Path.Direction.CW);
            } else {
                // Left and top stay 0 from construction; only right and bottom track the canvas on
                // each draw.
                getRect().bottom = canvas.getHeight();
                getRect().right = canvas.getWidth();
                clipPath.addRoundRect(getRect(), this.cornerRadius, this.cornerRadius, Path.Direction.CW);
            }
            canvas.clipPath(clipPath);
        }

        int c;
        // Example: on a 500x200 canvas, step is 40 and xStep is 100. For c=5 the circle is
        // centered at (500,0) with radius 200; for c=1 it is at (100,0) with radius 40.
        float step = canvas.getHeight() / 5f;
        float xStep = canvas.getWidth() / 5f;

        // The background uses the same color as the largest circle.
        canvas.drawColor(PALETTE[4]);
        // Circles are drawn from largest to smallest, so each smaller one lands on top.
        for (c = 5; 1 <= c; c--) {
            paint.setColor(PALETTE[c - 1]);
            float cx = canvas.getWidth() + (c - 5) * xStep;
            float cy = 0f;
            float r = c * step;
            canvas.drawCircle(cx, cy, r, paint);
        }
        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter affect only the circles; drawColor does not use this paint.
        paint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public static final class CirclesCompanion {
        final public int colorWithOffset(int color) {
            return 460551 + color;
        }

        private CirclesCompanion() {}
    }

    /**
     * Each color is made opaque. Index 0 colors the smallest circle, and index 4 colors the
     * largest circle and the background.
     */
    private static final int[] PALETTE = new int[] {ColorsKt.getOpaque(3752018), ColorsKt.getOpaque(3357258), ColorsKt.getOpaque(2764862), ColorsKt.getOpaque(2435381), ColorsKt.getOpaque(1974829)};
    public static final CirclesDrawable.CirclesCompanion Companion = new CirclesDrawable.CirclesCompanion();

    /**
     * Returns the array itself, so writes by callers change what every instance draws.
     */
    public static int[] getPalette() {
        return PALETTE;
    }

    public CirclesDrawable() {
        this(0, 1, null);
    }

    private RectF getRect() {
        return (RectF) rectLazy.getValue();
    }
}
