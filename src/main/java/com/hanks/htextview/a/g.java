package com.hanks.htextview.a;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class g extends TextView {
    public abstract void setAnimationListener(a_2 animationListener);

    public abstract void setProgress(float f);

    public g(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public g(Context context) {
        this(context, null);
    }

    /**
     * The shorter constructors funnel here, using defStyle 0 when none is given.
     */
    public g(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
