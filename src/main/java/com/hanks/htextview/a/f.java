package com.hanks.htextview.a;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Base animator for a g view. c is the current text and d the previous one. h and i hold their
 * per-character widths, and j is the progress.
 */
public abstract class f
{
  protected g g;
  protected TextPaint f;
  protected TextPaint e;
  protected a_2 m;
  protected CharSequence c;
  protected CharSequence d;
  protected float j;
  protected float k;
  protected int b;
  protected int a;
  protected float l = 0.0F;
  protected List<Float> h = new ArrayList();
  protected List<Float> i = new ArrayList();
  
  /**
   * Re-measures both texts with paints taken from the view's current size, colour and typeface, so
   * the widths follow style changes.
   */
  private void b()
  {
    this.k = this.g.getTextSize();
    this.e.setTextSize(this.k);
    this.e.setColor(this.g.getCurrentTextColor());
    this.e.setTypeface(this.g.getTypeface());
    this.h.clear();
    int i = 0;
    while (i < this.c.length())
    {
      this.h.add(Float.valueOf(this.e.measureText(String.valueOf(this.c.charAt(i)))));
      i += 1;
    }
    this.f.setTextSize(this.k);
    this.f.setColor(this.g.getCurrentTextColor());
    this.f.setTypeface(this.g.getTypeface());
    this.i.clear();
    i = 0;
    while (i < this.d.length())
    {
      this.i.add(Float.valueOf(this.f.measureText(String.valueOf(this.d.charAt(i)))));
      i += 1;
    }
  }
  
  protected abstract void b(Canvas canvas);
  
  protected abstract void a();
  
  protected abstract void c(CharSequence text);
  
  protected abstract void b(CharSequence text);
  
  public void a(a_2 listener)
  {
    this.m = listener;
  }
  
  public void a(float progress)
  {
    this.j = progress;
    this.g.invalidate();
  }
  
  public void a(CharSequence text)
  {
    this.g.setText(text);
    // d must take the old c before c is replaced. Widths are re-measured before the subclass hooks
    // run.
    this.d = this.c;
    this.c = text;
    b();
    c(text);
    b(text);
  }
  
  public void a(Canvas canvas)
  {
    b(canvas);
  }
  
  public void a(g view, AttributeSet attrs, int defStyle)
  {
    this.g = view;
    this.d = "";
    this.c = view.getText();
    // Progress starts at 1.0, and the previous text starts empty.
    this.j = 1.0F;
    // Flag 1 is anti-aliasing. f starts as a copy of e's settings.
    this.e = new TextPaint(1);
    this.f = new TextPaint(this.e);
    this.g.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        if (Build.VERSION.SDK_INT >= 16) {
          // Removing itself means the sizes are captured only on the first layout. The removal
          // method was renamed at API 16.
          f.this.g.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          f.this.g.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        f.this.k = f.this.g.getTextSize();
        f.this.b = f.this.g.getWidth();
        f.this.a = f.this.g.getHeight();
        f.this.l = 0.0F;
        try
        {
          // 0 is a left-to-right layout: offset from the left edge, otherwise from the right
          int direction = ViewCompat.getLayoutDirection(f.this.g);
          f.this.l = direction == 0 ? f.this.g.getLayout().getLineLeft(0) : f.this.g.getLayout().getLineRight(0);
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
        }
        f.this.a();
      }
    });
    b();
  }
}
