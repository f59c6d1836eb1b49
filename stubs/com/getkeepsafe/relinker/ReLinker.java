// Replacement for ReLinker (com.getkeepsafe.relinker, not served here): works in this process. Loads a
// native library through System.loadLibrary; a library that cannot be loaded throws UnsatisfiedLinkError,
// which the caller catches.
package com.getkeepsafe.relinker;

import android.content.Context;

public final class ReLinker {
    private ReLinker() {
    }

    public static void loadLibrary(Context context, String library) {
        if (context == null) throw new IllegalArgumentException("Given context is null");
        if (library == null || library.isEmpty()) throw new IllegalArgumentException("Given library is either null or empty");
        System.loadLibrary(library);
    }
}
