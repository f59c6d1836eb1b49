// Part of the HTextView replacement (com.hanks.htextview, not served here), on the first commit's base f: an effect
// that runs once over a fixed time whenever the text changes; j goes from 0 to 1 and the view is drawn again each frame.
package com.hanks.htextview.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public abstract class TimedText extends f {
    private final ValueAnimator animator;

    protected TimedText(long durationMillis) {
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(animation -> a((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (m != null) m.a(g);
            }
        });
    }

    @Override
    protected void a() {
        g.invalidate();
    }

    @Override
    protected void b(CharSequence text) {
        animator.cancel();
        j = 0f;
        animator.start();
    }
}
