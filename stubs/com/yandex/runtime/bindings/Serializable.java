// Stand-in for the Yandex MapKit runtime (not served here): plain stand-in, written from the app's callers (a type the first commit's com/yandex files name; nothing here calls into it).
package com.yandex.runtime.bindings;

public interface Serializable {
    void serialize(Archive archive);
}
