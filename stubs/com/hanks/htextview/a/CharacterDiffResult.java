package com.hanks.htextview.a;

/**
 * Stand-in for the HTextView library's character-diff result (not served by any registry), written
 * from its callers in CharacterUtils: one character of the old text at oldIndex, paired with newIndex
 * of the new text.
 */
public class CharacterDiffResult
{
  public char character;
  public int oldIndex;
  public int newIndex;
}
