// Replacement for HTextView's scale effect (com.hanks.htextview.scale, not served here), written on the
// first commit's HTextView base (com.hanks.htextview.a): characters kept from the old text move to their
// new places, new ones grow in and old ones shrink away.
package com.hanks.htextview.scale;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.Gravity;

import com.hanks.htextview.a.CharacterDiffResult;
import com.hanks.htextview.a.CharacterUtils;
import com.hanks.htextview.a.TimedText;

import java.util.ArrayList;
import java.util.List;

public class ScaleText extends TimedText {
    /** Old characters (oldIndex) paired with the new index (newIndex) they move to. */
    private List<CharacterDiffResult> kept = new ArrayList<>();

    public ScaleText() {
        super(600);
    }

    /** True while the change of text is being drawn. */
    boolean isAnimating() {
        return progress < 1f;
    }

    @Override
    protected void animatePrepare(CharSequence text) {
        kept = CharacterUtils.diff(oldText, this.text);
    }

    @Override
    protected void drawFrame(Canvas canvas) {
        float baseline = view.getBaseline() > 0 ? view.getBaseline()
                : view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 2f - (this.paint.descent() + this.paint.ascent()) / 2f;
        float oldStart = startX(oldWidths), newStart = startX(widths);
        TextPaint paint = new TextPaint(this.paint);
        int alpha = paint.getAlpha();
        float x = oldStart;
        for (int index = 0; index < oldText.length(); index++) {
            String ch = String.valueOf(oldText.charAt(index));
            int target = CharacterUtils.needMove(index, kept);
            if (target != -1) {
                // Progress 0 is the old place, 1 the new one.
                float moved = CharacterUtils.getOffset(index, target, progress, newStart, oldStart, widths, oldWidths);
                paint.setTextSize(textSize);
                paint.setAlpha(alpha);
                canvas.drawText(ch, moved, baseline, paint);
            } else if (progress < 1f) {
                drawScaled(canvas, paint, ch, x, oldWidths.get(index), baseline, 1f - progress, alpha);
            }
            x += oldWidths.get(index);
        }
        x = newStart;
        for (int index = 0; index < this.text.length(); index++) {
            if (!CharacterUtils.stayHere(index, kept)) drawScaled(canvas, paint, String.valueOf(this.text.charAt(index)), x, widths.get(index), baseline, progress, alpha);
            x += widths.get(index);
        }
    }

    private void drawScaled(Canvas canvas, TextPaint paint, String ch, float left, float width, float baseline, float scale, int alpha) {
        if (scale <= 0f) return;
        paint.setTextSize(textSize * scale);
        paint.setAlpha((int) (alpha * scale));
        canvas.drawText(ch, left + (width - paint.measureText(ch)) / 2f, baseline, paint);
    }

    /** Where a text of these character widths starts, by the view's horizontal gravity. */
    private float startX(List<Float> widths) {
        float total = 0f;
        for (Float width : widths) total += width;
        int left = view.getPaddingLeft(), right = view.getWidth() - view.getPaddingRight();
        switch (Gravity.getAbsoluteGravity(view.getGravity(), view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return left + (right - left - total) / 2f;
            case Gravity.RIGHT:
                return right - total;
            default:
                return left;
        }
    }
}
