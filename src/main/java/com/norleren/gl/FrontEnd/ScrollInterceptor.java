/*
 * Lets a horizontal scroll view overscroll its edges by up to a third of the screen width. While
 * the finger drives the scroll the full allowance applies and the time is recorded. For later
 * non-touch scrolling, such as a fling, the allowance shrinks along a decelerate curve over the
 * medium animation time. rightSelection widens the scroll range at the right edge.
 */
package com.norleren.gl.FrontEnd;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;

import org.jetbrains.anko.DimensionsKt;

public final class ScrollInterceptor extends HorizontalScrollView {
    private final int pageCount = 3;
    private final DecelerateInterpolator interpolator = new DecelerateInterpolator();
    /**
     * A third of the display width in pixels, which is the largest horizontal overscroll allowed.
     */
    private final int pageWidth;
    private final int animDuration;
	private boolean rightSelection;

	public final boolean getRightSelection() {
		return rightSelection;
	}

	public final void setRightSelection(boolean rightSelection) {
		this.rightSelection = rightSelection;
	}

	/**
	 * Time of the last touch-driven overscroll call, used as the start of the decay.
	 */
	private long lastScrollTime;

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        int distanceToGlide = this.pageWidth;

        if (isTouchEvent) {
            lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
        } else {
            // Shrink the allowed overscroll as the fling animation goes on
            long delta = AnimationUtils.currentAnimationTimeMillis() - lastScrollTime;
            // For example, widthPixels 1080 gives pageWidth 360; with animDuration 400 and delta
            // 200, t is 0.5, the default curve gives 1 - (1 - 0.5)^2 = 0.75, glideDistance is 270
            // and 90px of overscroll remain.
            float f = interpolator.getInterpolation((float) delta / animDuration);
            int glideDistance = (int) (Math.min(f, 1f) * distanceToGlide);
            distanceToGlide = Math.max(distanceToGlide - glideDistance, 0);
        }

	    // While rightSelection is set, the scroll range grows by dip(64) so the content
	    // can move further at the right edge.
	    int rightSelectionOffset = rightSelection ? DimensionsKt.dip(getContext(), 64) : 0;

		return super.overScrollBy(deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX + rightSelectionOffset, scrollRangeY,
                distanceToGlide, maxOverScrollY,
                isTouchEvent);
    }

    public ScrollInterceptor(Context ctx, AttributeSet attr) {
        super(ctx, attr);

        final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        this.pageWidth = metrics.widthPixels / pageCount;
        this.animDuration = ctx.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }
}
