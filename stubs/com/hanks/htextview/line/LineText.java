// Replacement for HTextView's line effect (com.hanks.htextview.line, not served here), written on the
// first commit's HTextView base (com.hanks.htextview.a): when the text changes, a frame of lines is drawn
// again around the view, each side growing from one corner; the new text fades in.
package com.hanks.htextview.line;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.hanks.htextview.a.DisplayUtils;
import com.hanks.htextview.a.TimedText;

public class LineText extends TimedText {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineText() {
        super(800);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(2f));
    }

    void setLineColor(int color) {
        linePaint.setColor(color);
        view.invalidate();
    }

    /** How far the new text has faded in (0..1). */
    float textAlpha() {
        return progress;
    }

    @Override
    protected void animatePrepare(CharSequence text) {
    }

    @Override
    protected void drawFrame(Canvas canvas) {
        float inset = linePaint.getStrokeWidth() / 2f;
        float left = inset, top = inset, right = view.getWidth() - inset, bottom = view.getHeight() - inset;
        float across = (right - left) * progress, down = (bottom - top) * progress;
        canvas.drawLine(left, top, left + across, top, linePaint);
        canvas.drawLine(right, top, right, top + down, linePaint);
        canvas.drawLine(right, bottom, right - across, bottom, linePaint);
        canvas.drawLine(left, bottom, left, bottom - down, linePaint);
    }
}
