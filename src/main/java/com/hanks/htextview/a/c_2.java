package com.hanks.htextview.a;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class c_2
{
  /**
   * f1 is fromStart plus the fromWidths before fromIndex, and f2 is toStart plus the toWidths
   * before toIndex. Progress 0 gives f2 and 1 gives f1. For example, 10+5+7=22 and 0+4=4, so
   * progress 0.5 gives 13.
   */
  public static float a(int toIndex, int fromIndex, float progress, float fromStart, float toStart, List<Float> fromWidths, List<Float> toWidths)
  {
    int i = 0;
    float f1 = fromStart;
    int j = 0;
    while (j < fromIndex)
    {
      f1 += fromWidths.get(j).floatValue();
      j += 1;
    }
    float f2 = toStart;
    j = i;
    while (j < toIndex)
    {
      f2 += toWidths.get(j).floatValue();
      j += 1;
    }
    return progress * (f1 - f2) + f2;
  }
  
  /**
   * Returns the c index paired with sourceIndex, or -1 if it has no match.
   */
  public static int a(int sourceIndex, List<b_2> matches)
  {
    Iterator<b_2> iterator = matches.iterator();
    while (iterator.hasNext())
    {
      b_2 match = iterator.next();
      if (match.b == sourceIndex) {
        return match.c;
      }
    }
    return -1;
  }
  
  /**
   * Each to index is used at most once, so "aa" against "a" matches only index 0.
   */
  public static List<b_2> a(CharSequence from, CharSequence to)
  {
    ArrayList<b_2> matches = new ArrayList<b_2>();
    HashSet<Integer> used = new HashSet<Integer>();
    int i = 0;
    while (i < from.length())
    {
      char c = from.charAt(i);
      int j = 0;
      while (j < to.length())
      {
        // pair each character with the first unused equal character of the other text
        if ((!used.contains(j)) && (c == to.charAt(j)))
        {
          used.add(j);
          b_2 match = new b_2();
          match.a = c;
          match.b = i;
          match.c = j;
          matches.add(match);
          break;
        }
        j += 1;
      }
      i += 1;
    }
    return matches;
  }
  
  /**
   * True if some match targets targetIndex.
   */
  public static boolean b(int targetIndex, List<b_2> matches)
  {
    Iterator<b_2> iterator = matches.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().c == targetIndex) {
        return true;
      }
    }
    return false;
  }
}
