/*
 * Holds one review tag as a plain Java value with no native object behind it: a required name and
 * caption plus an int value, written to and read from an archive field by field.
 */
package com.yandex.mapkit.reviews;

import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

public class Tag implements Serializable {
    /** @exclude */
   public Tag() {
    }

   public Tag(
            final String name,
            final int value,
            final String caption) {
        if (name == null) {
            throw new java.lang.IllegalArgumentException("Required field \"name\" cannot be null");
        }
        if (caption == null) {
            throw new java.lang.IllegalArgumentException("Required field \"caption\" cannot be null");
        }
        this.name = name;
        this.value = value;
        this.caption = caption;
    }

    /** @nodoc */
    private String name;
    public String getName() {
        return name;
    }

    /** @nodoc */
    private int value;
    public int getValue() {
        return value;
    }

    /** @nodoc */
    private String caption;
    public String getCaption() {
        return caption;
    }

    /** @exclude */
    @Override
    public void serialize(final Archive archive) {
        // Each archive.add returns the value to keep, so these three calls both write and read;
        // the order name, value, caption must be the same both ways.
        name = archive.add(name, false);
        value = archive.add(value);
        caption = archive.add(caption, false);
    }
}
