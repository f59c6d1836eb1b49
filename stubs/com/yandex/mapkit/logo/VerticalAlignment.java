// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit.logo;

public enum VerticalAlignment {
    TOP, BOTTOM
}
