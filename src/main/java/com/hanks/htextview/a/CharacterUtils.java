package com.hanks.htextview.a;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CharacterUtils
{
  /**
   * newOffset is newStart plus the newWidths before newIndex, and oldOffset is oldStart plus the
   * oldWidths before oldIndex. Progress 0 gives oldOffset and 1 gives newOffset. For example,
   * 10+5+7=22 and 0+4=4, so progress 0.5 gives 13.
   */
  public static float getOffset(int oldIndex, int newIndex, float progress, float newStart, float oldStart, List<Float> newWidths, List<Float> oldWidths)
  {
    float newOffset = newStart;
    int j = 0;
    while (j < newIndex)
    {
      newOffset += newWidths.get(j).floatValue();
      j += 1;
    }
    float oldOffset = oldStart;
    j = 0;
    while (j < oldIndex)
    {
      oldOffset += oldWidths.get(j).floatValue();
      j += 1;
    }
    return progress * (newOffset - oldOffset) + oldOffset;
  }
  
  /**
   * Returns the new index paired with oldIndex, or -1 if it has no match.
   */
  public static int needMove(int oldIndex, List<CharacterDiffResult> matches)
  {
    Iterator<CharacterDiffResult> iterator = matches.iterator();
    while (iterator.hasNext())
    {
      CharacterDiffResult match = iterator.next();
      if (match.oldIndex == oldIndex) {
        return match.newIndex;
      }
    }
    return -1;
  }
  
  /**
   * Each to index is used at most once, so "aa" against "a" matches only index 0.
   */
  public static List<CharacterDiffResult> diff(CharSequence from, CharSequence to)
  {
    ArrayList<CharacterDiffResult> matches = new ArrayList<CharacterDiffResult>();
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
          CharacterDiffResult match = new CharacterDiffResult();
          match.character = c;
          match.oldIndex = i;
          match.newIndex = j;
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
  public static boolean stayHere(int targetIndex, List<CharacterDiffResult> matches)
  {
    Iterator<CharacterDiffResult> iterator = matches.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().newIndex == targetIndex) {
        return true;
      }
    }
    return false;
  }
}
