// Stand-in for Google Maps (play-services-maps, not served here): plain stand-in, written from the app's callers.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = length;
    }
}
