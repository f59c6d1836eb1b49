package com.hanks.htextview.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Base animator for an HTextView. text is the current text and oldText the previous one. widths
 * and oldWidths hold their per-character widths.
 */
public abstract class HText
{
  protected HTextView view;
  protected TextPaint oldPaint;
  protected TextPaint paint;
  protected AnimationListener animationListener;
  protected CharSequence text;
  protected CharSequence oldText;
  protected float progress;
  protected float textSize;
  protected int width;
  protected int height;
  protected float startX = 0.0F;
  protected List<Float> widths = new ArrayList();
  protected List<Float> oldWidths = new ArrayList();
  
  /**
   * Re-measures both texts with paints taken from the view's current size, colour and typeface, so
   * the widths follow style changes.
   */
  private void measureWidths()
  {
    this.textSize = this.view.getTextSize();
    this.paint.setTextSize(this.textSize);
    this.paint.setColor(this.view.getCurrentTextColor());
    this.paint.setTypeface(this.view.getTypeface());
    this.widths.clear();
    int i = 0;
    while (i < this.text.length())
    {
      this.widths.add(Float.valueOf(this.paint.measureText(String.valueOf(this.text.charAt(i)))));
      i += 1;
    }
    this.oldPaint.setTextSize(this.textSize);
    this.oldPaint.setColor(this.view.getCurrentTextColor());
    this.oldPaint.setTypeface(this.view.getTypeface());
    this.oldWidths.clear();
    i = 0;
    while (i < this.oldText.length())
    {
      this.oldWidths.add(Float.valueOf(this.oldPaint.measureText(String.valueOf(this.oldText.charAt(i)))));
      i += 1;
    }
  }
  
  protected abstract void drawFrame(Canvas canvas);
  
  protected abstract void initVariables();
  
  protected abstract void animatePrepare(CharSequence text);
  
  protected abstract void animateStart(CharSequence text);
  
  public void setAnimationListener(AnimationListener listener)
  {
    this.animationListener = listener;
  }
  
  public void setProgress(float progress)
  {
    this.progress = progress;
    this.view.invalidate();
  }
  
  public void animateText(CharSequence text)
  {
    this.view.setText(text);
    // oldText must take the old text before text is replaced. Widths are re-measured before the
    // subclass hooks run.
    this.oldText = this.text;
    this.text = text;
    measureWidths();
    animatePrepare(text);
    animateStart(text);
  }
  
  public void onDraw(Canvas canvas)
  {
    drawFrame(canvas);
  }
  
  public void init(HTextView view, AttributeSet attrs, int defStyle)
  {
    this.view = view;
    this.oldText = "";
    this.text = view.getText();
    // Progress starts at 1.0, and the previous text starts empty.
    this.progress = 1.0F;
    // oldPaint starts as a copy of paint's settings.
    this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    this.oldPaint = new TextPaint(this.paint);
    this.view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // Removing itself means the sizes are captured only on the first layout. The removal
          // method was renamed at API 16.
          HText.this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          HText.this.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        HText.this.textSize = HText.this.view.getTextSize();
        HText.this.width = HText.this.view.getWidth();
        HText.this.height = HText.this.view.getHeight();
        HText.this.startX = 0.0F;
        try
        {
          // A left-to-right layout is offset from the left edge, otherwise from the right
          int direction = ViewCompat.getLayoutDirection(HText.this.view);
          HText.this.startX = direction == ViewCompat.LAYOUT_DIRECTION_LTR ? HText.this.view.getLayout().getLineLeft(0) : HText.this.view.getLayout().getLineRight(0);
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
        }
        HText.this.initVariables();
      }
    });
    measureWidths();
  }
}
