package com.hanks.htextview.a;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class HTextView extends TextView {
    public abstract void setAnimationListener(AnimationListener animationListener);

    public abstract void setProgress(float progress);

    public HTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HTextView(Context context) {
        this(context, null);
    }

    /**
     * The shorter constructors funnel here, using defStyle 0 when none is given.
     */
    public HTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
