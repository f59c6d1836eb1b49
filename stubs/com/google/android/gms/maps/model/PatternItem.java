// Stand-in for Google Maps (play-services-maps, not served here): plain stand-in, written from the app's callers.
package com.google.android.gms.maps.model;

/** One element of a stroke pattern. */
public class PatternItem {
    PatternItem() {
    }
}
