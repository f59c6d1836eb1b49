// Replacement for FaceOffToggleButton (com.nightonke.faceofftogglebutton, not served here): works in this
// process. A two-state toggle (a CompoundButton, so taps toggle it and its OnCheckedChangeListener fires):
// a rounded track with a round face that slides across, smiling when checked.
package com.nightonke.faceofftogglebutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class FaceOffToggleButton extends CompoundButton {
    private static final int ON_COLOR = 0xff4caf50;
    private static final int OFF_COLOR = 0xffbdbdbd;
    private static final long SLIDE_MILLIS = 200;

    private Paint paint;
    private final RectF rect = new RectF();
    private ValueAnimator slide;
    /** 0 is the unchecked place of the face, 1 the checked one. */
    private float position;

    public FaceOffToggleButton(Context context) {
        this(context, null);
    }

    public FaceOffToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        position = isChecked() ? 1f : 0f;
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /** Sets the state; the face slides there when [animate], else jumps. */
    public void setChecked(boolean checked, boolean animate) {
        super.setChecked(checked);
        // CompoundButton's constructor sets the state before this class is initialised.
        if (paint == null) return;
        float target = checked ? 1f : 0f;
        if (slide != null) slide.cancel();
        if (animate && isAttachedToWindow() && position != target) {
            slide = ValueAnimator.ofFloat(position, target).setDuration(SLIDE_MILLIS);
            slide.addUpdateListener(animation -> {
                position = (float) animation.getAnimatedValue();
                invalidate();
            });
            slide.start();
        } else {
            position = target;
            invalidate();
        }
    }

    public void setCheckedImmediately(boolean checked) {
        setChecked(checked, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight(), height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        int alpha = isEnabled() ? 255 : 110;
        // Track
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(OFF_COLOR, ON_COLOR, position));
        paint.setAlpha(alpha);
        rect.set(left, top + height * 0.15f, left + width, top + height * 0.85f);
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
        // Face
        float radius = height / 2;
        float cx = left + radius + (width - 2 * radius) * position, cy = top + radius;
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(blend(0xff757575, ON_COLOR, position));
        paint.setAlpha(alpha);
        canvas.drawCircle(cx - radius * 0.35f, cy - radius * 0.2f, radius * 0.1f, paint);
        canvas.drawCircle(cx + radius * 0.35f, cy - radius * 0.2f, radius * 0.1f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.1f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The mouth turns from a frown to a smile as the face slides to the checked side.
        float mouthY = cy + radius * 0.25f, curve = radius * 0.5f * (2 * position - 1);
        rect.set(cx - radius * 0.4f, mouthY - Math.abs(curve), cx + radius * 0.4f, mouthY + Math.abs(curve));
        if (Math.abs(curve) < 0.5f) canvas.drawLine(rect.left, mouthY, rect.right, mouthY, paint);
        else canvas.drawArc(rect, curve > 0 ? 0 : 180, 180, false, paint);
    }

    private static int blend(int from, int to, float fraction) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }
}
