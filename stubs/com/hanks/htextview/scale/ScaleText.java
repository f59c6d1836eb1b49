// Replacement for HTextView's scale effect (com.hanks.htextview.scale, not served here), written on the
// first commit's HTextView base (com.hanks.htextview.a): characters kept from the old text move to their
// new places, new ones grow in and old ones shrink away.
package com.hanks.htextview.scale;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.Gravity;

import com.hanks.htextview.a.b_2;
import com.hanks.htextview.a.c_2;
import com.hanks.htextview.a.TimedText;

import java.util.ArrayList;
import java.util.List;

public class ScaleText extends TimedText {
    /** Old characters (b) paired with the new index (c) they move to. */
    private List<b_2> kept = new ArrayList<>();

    public ScaleText() {
        super(600);
    }

    /** True while the change of text is being drawn. */
    boolean isAnimating() {
        return j < 1f;
    }

    @Override
    protected void c(CharSequence text) {
        kept = c_2.a(d, c);
    }

    @Override
    protected void b(Canvas canvas) {
        float baseline = g.getBaseline() > 0 ? g.getBaseline()
                : g.getPaddingTop() + (g.getHeight() - g.getPaddingTop() - g.getPaddingBottom()) / 2f - (e.descent() + e.ascent()) / 2f;
        float oldStart = startX(i), newStart = startX(h);
        TextPaint paint = new TextPaint(e);
        int alpha = paint.getAlpha();
        float x = oldStart;
        for (int index = 0; index < d.length(); index++) {
            String ch = String.valueOf(d.charAt(index));
            int target = c_2.a(index, kept);
            if (target != -1) {
                // Progress 0 is the old place, 1 the new one.
                float moved = c_2.a(index, target, j, newStart, oldStart, h, i);
                paint.setTextSize(k);
                paint.setAlpha(alpha);
                canvas.drawText(ch, moved, baseline, paint);
            } else if (j < 1f) {
                drawScaled(canvas, paint, ch, x, i.get(index), baseline, 1f - j, alpha);
            }
            x += i.get(index);
        }
        x = newStart;
        for (int index = 0; index < c.length(); index++) {
            if (!c_2.b(index, kept)) drawScaled(canvas, paint, String.valueOf(c.charAt(index)), x, h.get(index), baseline, j, alpha);
            x += h.get(index);
        }
    }

    private void drawScaled(Canvas canvas, TextPaint paint, String ch, float left, float width, float baseline, float scale, int alpha) {
        if (scale <= 0f) return;
        paint.setTextSize(k * scale);
        paint.setAlpha((int) (alpha * scale));
        canvas.drawText(ch, left + (width - paint.measureText(ch)) / 2f, baseline, paint);
    }

    /** Where a text of these character widths starts, by the view's horizontal gravity. */
    private float startX(List<Float> widths) {
        float total = 0f;
        for (Float width : widths) total += width;
        int left = g.getPaddingLeft(), right = g.getWidth() - g.getPaddingRight();
        switch (Gravity.getAbsoluteGravity(g.getGravity(), g.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return left + (right - left - total) / 2f;
            case Gravity.RIGHT:
                return right - total;
            default:
                return left;
        }
    }
}
