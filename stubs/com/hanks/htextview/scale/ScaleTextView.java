// Replacement for HTextView's ScaleTextView (com.hanks.htextview.scale, not served here), written on the
// first commit's HTextView base (com.hanks.htextview.a): a TextView whose animateText scales the change in.
// animateText runs its animator on the calling thread, which must be the view's thread, as HTextView's does.
package com.hanks.htextview.scale;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.hanks.htextview.a.a_2;
import com.hanks.htextview.a.g;

public class ScaleTextView extends g {
    private ScaleText scaleText;

    public ScaleTextView(Context context) {
        this(context, null);
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleText = new ScaleText();
        scaleText.a(this, attrs, defStyleAttr);
    }

    public void animateText(final CharSequence text) {
        scaleText.a(text);
    }

    @Override
    public void setAnimationListener(a_2 listener) {
        scaleText.a(listener);
    }

    @Override
    public void setProgress(float progress) {
        scaleText.a(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Between changes the TextView draws its text itself.
        if (scaleText != null && scaleText.isAnimating()) scaleText.a(canvas);
        else super.onDraw(canvas);
    }
}
