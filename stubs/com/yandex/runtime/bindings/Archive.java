// Stand-in for the Yandex MapKit runtime (not served here): plain stand-in, written from the app's callers (a type the first commit's com/yandex files name; nothing here calls into it).
package com.yandex.runtime.bindings;

import java.nio.ByteBuffer;

/** Reads or writes a value in place: each add returns the value read (reader) or the value given (writer). */
public interface Archive {
    boolean isReader();

    ByteBuffer add(ByteBuffer value);

    String add(String value, boolean optional);

    long add(long value);

    int add(int value);
}
