// Part of the HTextView replacement (com.hanks.htextview, not served here), on the first commit's base HText: an effect
// that runs once over a fixed time whenever the text changes; progress goes from 0 to 1 and the view is drawn again each
// frame.
package com.hanks.htextview.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public abstract class TimedText extends HText {
    private final ValueAnimator animator;

    protected TimedText(long durationMillis) {
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(animation -> setProgress((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationListener != null) animationListener.onAnimationEnd(view);
            }
        });
    }

    @Override
    protected void initVariables() {
        view.invalidate();
    }

    @Override
    protected void animateStart(CharSequence text) {
        animator.cancel();
        progress = 0f;
        animator.start();
    }
}
