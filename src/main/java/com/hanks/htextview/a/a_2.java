package com.hanks.htextview.a;

public abstract interface a_2
{
  /**
   * Receives the g view. f keeps the one set through a(a_2) in m.
   */
  public abstract void a(g view);
}
