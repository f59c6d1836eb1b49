// Replacement for HTextView's LineTextView (com.hanks.htextview.line, not served here), written on the first
// commit's HTextView base (com.hanks.htextview.a): a TextView framed by lines; animateText changes the text
// and draws the frame again around it.
package com.hanks.htextview.line;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.hanks.htextview.a.a_2;
import com.hanks.htextview.a.g;

public class LineTextView extends g {
    private LineText lineText;

    public LineTextView(Context context) {
        this(context, null);
    }

    public LineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineText = new LineText();
        lineText.a(this, attrs, defStyleAttr);
    }

    public void animateText(CharSequence text) {
        lineText.a(text);
    }

    public void setLineColor(int color) {
        lineText.setLineColor(color);
    }

    @Override
    public void setAnimationListener(a_2 listener) {
        lineText.a(listener);
    }

    @Override
    public void setProgress(float progress) {
        lineText.a(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lineText == null) {
            super.onDraw(canvas);
            return;
        }
        // The new text fades in as its frame is drawn.
        int saved = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255 * lineText.textAlpha()));
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
        lineText.a(canvas);
    }
}
