// Replacement for HTextView's line effect (com.hanks.htextview.line, not served here), written on the
// first commit's HTextView base (com.hanks.htextview.a): when the text changes, a frame of lines is drawn
// again around the view, each side growing from one corner; the new text fades in.
package com.hanks.htextview.line;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.hanks.htextview.a.e_2;
import com.hanks.htextview.a.f;

public class LineText extends f {
    private static final long DURATION_MILLIS = 800;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION_MILLIS);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineText() {
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(e_2.a(2f));
        animator.addUpdateListener(animation -> a((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (m != null) m.a(g);
            }
        });
    }

    void setLineColor(int color) {
        linePaint.setColor(color);
        g.invalidate();
    }

    /** How far the new text has faded in (0..1). */
    float textAlpha() {
        return j;
    }

    @Override
    protected void a() {
        g.invalidate();
    }

    @Override
    protected void c(CharSequence text) {
    }

    @Override
    protected void b(CharSequence text) {
        animator.cancel();
        j = 0f;
        animator.start();
    }

    @Override
    protected void b(Canvas canvas) {
        float inset = linePaint.getStrokeWidth() / 2f;
        float left = inset, top = inset, right = g.getWidth() - inset, bottom = g.getHeight() - inset;
        float across = (right - left) * j, down = (bottom - top) * j;
        canvas.drawLine(left, top, left + across, top, linePaint);
        canvas.drawLine(right, top, right, top + down, linePaint);
        canvas.drawLine(right, bottom, right - across, bottom, linePaint);
        canvas.drawLine(left, bottom, left, bottom - down, linePaint);
    }
}
