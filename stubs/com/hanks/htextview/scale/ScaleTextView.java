// Replacement for HTextView's ScaleTextView (com.hanks.htextview.scale, not served here), written on the
// first commit's HTextView base (com.hanks.htextview.a): a TextView whose animateText scales the change in.
// animateText runs its animator on the calling thread, which must be the view's thread, as HTextView's does.
package com.hanks.htextview.scale;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.hanks.htextview.a.AnimationListener;
import com.hanks.htextview.a.HTextView;

public class ScaleTextView extends HTextView {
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
        scaleText.init(this, attrs, defStyleAttr);
    }

    public void animateText(final CharSequence text) {
        scaleText.animateText(text);
    }

    @Override
    public void setAnimationListener(AnimationListener listener) {
        scaleText.setAnimationListener(listener);
    }

    @Override
    public void setProgress(float progress) {
        scaleText.setProgress(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Between changes the TextView draws its text itself.
        if (scaleText != null && scaleText.isAnimating()) scaleText.onDraw(canvas);
        else super.onDraw(canvas);
    }
}
