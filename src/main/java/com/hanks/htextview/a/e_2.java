package com.hanks.htextview.a;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class e_2
{
  /**
   * Converts dp to whole pixels using the system density. At density 2.0, 3.5dp gives 7.
   */
  public static int a(float dp)
  {
    return Math.round(a().density * dp);
  }
  
  public static DisplayMetrics a()
  {
    return Resources.getSystem().getDisplayMetrics();
  }
}
