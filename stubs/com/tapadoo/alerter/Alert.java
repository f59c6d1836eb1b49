// Replacement for Alerter (com.tapadoo.alerter, not served here): works in this process. The banner: icon,
// title and text on a coloured strip that slides in at the top of the window and out again.
package com.tapadoo.alerter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alert extends FrameLayout {
    /**
     * Every alert here hides after this fixed time, whereas in Alerter 3 s is only the default,
     * which setDuration changes.
     */
    private static final long DURATION_MILLIS = 3000;
    private static final long ANIMATION_MILLIS = 300;

    private final ImageView icon;
    private final TextView title;
    private final TextView text;
    private ObjectAnimator pulseAnimator;
    boolean pulse = true;
    boolean infiniteDuration;
    boolean vibrate;
    OnHideAlertListener onHideListener;
    private boolean removed;
    private final Runnable hideRunnable = this::hide;

    public Alert(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Room for the status bar above the content.
        row.setPadding(padding, padding + (int) (24 * density), padding, padding);
        icon = new ImageView(context);
        icon.setVisibility(GONE);
        row.addView(icon, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setVisibility(GONE);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setVisibility(GONE);
        texts.addView(title);
        texts.addView(text);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(0xfff57c00);
        setClickable(true);
        super.setOnClickListener(v -> hide());
    }

    void setTitle(String value) {
        title.setText(value);
        title.setVisibility(VISIBLE);
    }

    void setText(String value) {
        text.setText(value);
        text.setVisibility(VISIBLE);
    }

    void setIcon(int iconId) {
        icon.setImageResource(iconId);
        icon.setVisibility(VISIBLE);
    }

    void showIn(ViewGroup decor) {
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setTranslationY(-1000f);
        post(() -> {
            setTranslationY(-getHeight());
            animate().translationY(0f).setDuration(ANIMATION_MILLIS).start();
        });
        if (pulse && icon.getVisibility() == VISIBLE) {
            pulseAnimator = ObjectAnimator.ofFloat(icon, View.SCALE_X, 1f, 0.8f);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnimator.addUpdateListener(a -> icon.setScaleY(icon.getScaleX()));
            pulseAnimator.setDuration(500).start();
        }
        if (vibrate) {
            try {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) vibrator.vibrate(200);
            } catch (SecurityException ignored) {
                // No VIBRATE permission: the alert shows without vibrating.
            }
        }
        if (!infiniteDuration) postDelayed(hideRunnable, DURATION_MILLIS);
    }

    /** Slides the alert out, then removes it. */
    public void hide() {
        if (removed) return;
        removeCallbacks(hideRunnable);
        animate().translationY(-getHeight()).setDuration(ANIMATION_MILLIS).withEndAction(this::removeNow).start();
    }

    /** Removes the alert at once and tells the hide listener. */
    void removeNow() {
        if (removed) return;
        removed = true;
        removeCallbacks(hideRunnable);
        if (pulseAnimator != null) pulseAnimator.cancel();
        animate().cancel();
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (onHideListener != null) onHideListener.onHide();
    }

    @SuppressLint("ClickableViewAccessibility")
    void enableSwipeToDismiss() {
        final float[] downX = new float[1];
        setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX[0] = event.getRawX();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    setTranslationX(event.getRawX() - downX[0]);
                    return Math.abs(event.getRawX() - downX[0]) > getWidth() / 20f;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float dx = event.getRawX() - downX[0];
                    if (Math.abs(dx) > getWidth() / 3f) {
                        animate().translationX(Math.signum(dx) * getWidth()).setDuration(ANIMATION_MILLIS).withEndAction(this::removeNow).start();
                        return true;
                    }
                    setTranslationX(0f);
                    return Math.abs(dx) > getWidth() / 20f;
                default:
                    return false;
            }
        });
    }
}
