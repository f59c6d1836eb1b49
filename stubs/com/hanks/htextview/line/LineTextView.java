// Replacement for HTextView's LineTextView (com.hanks.htextview.line, not served here), written on the first
// commit's HTextView base (com.hanks.htextview.a): a TextView framed by lines; animateText changes the text
// and draws the frame again around it.
package com.hanks.htextview.line;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.hanks.htextview.a.AnimationListener;
import com.hanks.htextview.a.HTextView;

public class LineTextView extends HTextView {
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
        lineText.init(this, attrs, defStyleAttr);
    }

    public void animateText(CharSequence text) {
        lineText.animateText(text);
    }

    public void setLineColor(int color) {
        lineText.setLineColor(color);
    }

    @Override
    public void setAnimationListener(AnimationListener listener) {
        lineText.setAnimationListener(listener);
    }

    @Override
    public void setProgress(float progress) {
        lineText.setProgress(progress);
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
        lineText.onDraw(canvas);
    }
}
