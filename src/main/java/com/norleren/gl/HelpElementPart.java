/*
 * Holds one piece of help text with an optional expanded form, plus its typeface and text size.
 * Typeface and size start at Typeface.DEFAULT and 16 and can be changed after construction, while
 * the text fields are fixed.
 */
package com.norleren.gl;

import android.graphics.Typeface;

import kotlin.jvm.internal.Intrinsics;

public final class HelpElementPart {
    private Typeface typeface;
    private int textSize;
    private final boolean hasExpandedText;
    private final String text;
    private final String expandedText;

    public final Typeface getTypeface() {
        return this.typeface;
    }

    public final void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public final void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public final int getTextSize() {
        return this.textSize;
    }

    public final boolean hasExpandedText() {
        return this.hasExpandedText;
    }

    /**
     * expandedText must be non-null because its length is taken here; an empty string marks the
     * part as having no expansion.
     */
    public HelpElementPart(String text, String expandedText) {
        this.text = text;
        this.expandedText = expandedText;
        this.typeface = Typeface.DEFAULT;
        this.textSize = 16;
        this.hasExpandedText = expandedText.length() > 0;
    }

    public final String getText() {
        return this.text;
    }

    public final String getExpandedText() {
        return this.expandedText;
    }

    /**
     * Equality compares only text and expandedText, so two parts with different typeface or size
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof HelpElementPart) {
                HelpElementPart other = (HelpElementPart) o;
                if (Intrinsics.areEqual(this.text, other.text) && Intrinsics.areEqual(this.expandedText, other.expandedText)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        String value = this.text;
        // Combines the two text hashes as 31 * hash(text) + hash(expandedText), using the same
        // fields that equals compares.
        int result = 31 * (value != null ? value.hashCode() : 0);
        value = this.expandedText;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "HelpElementPart(text=" + this.text + ", expandedText=" + this.expandedText + ")";
    }
}
