package com.hanks.htextview.a;

public abstract interface AnimationListener
{
  /**
   * Receives the HTextView. HText keeps the one set through setAnimationListener in
   * animationListener.
   */
  public abstract void onAnimationEnd(HTextView view);
}
