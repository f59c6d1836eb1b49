/*
 * Converts dp to whole pixels using the system display density, e.g. 10dp at density 1.5 gives 15.
 */
package com.hanks.htextview.a;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils
{
  public static int dpToPx(float dp)
  {
    return Math.round(getDisplayMetrics().density * dp);
  }
  
  public static DisplayMetrics getDisplayMetrics()
  {
    return Resources.getSystem().getDisplayMetrics();
  }
}
