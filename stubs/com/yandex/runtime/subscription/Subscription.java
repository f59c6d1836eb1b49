// Stand-in for the Yandex MapKit runtime (not served here): plain stand-in, written from the app's callers (a type the first commit's com/yandex files name; nothing here calls into it).
package com.yandex.runtime.subscription;

import com.yandex.runtime.NativeObject;

/** Makes the native listener for a Java listener. */
public abstract class Subscription<T> {
    public abstract NativeObject createNativeListener(T listener);
}
