package com.hanks.htextview.a;

/**
 * Stand-in for the HTextView library's character-diff result (not served by any registry), written
 * from its callers in c_2: one character of the old text (a) at index b, paired with index c of the new text.
 */
public class b_2
{
  public char a;
  public int b;
  public int c;
}
