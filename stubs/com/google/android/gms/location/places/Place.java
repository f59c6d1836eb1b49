// Stand-in for Google Places autocomplete (play-services-places, not served here): plain stand-in, written from the app's callers.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A chosen place. */
public interface Place {
    LatLng getLatLng();
}
