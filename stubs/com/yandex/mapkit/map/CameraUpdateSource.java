// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit.map;

/** Who moved the camera. */
public enum CameraUpdateSource {
    GESTURES, APPLICATION
}
