// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit;

/** The MapKit version the election compares between apps. */
public final class SourcesVersion {
    private SourcesVersion() {
    }

    public static String get() {
        return "0.0.0";
    }
}
