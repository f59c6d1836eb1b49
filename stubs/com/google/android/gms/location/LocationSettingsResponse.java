// Replacement for the fused location provider (play-services-location, not served here): works in this process,
// handing on to android.location.LocationManager; written from the app's callers.
package com.google.android.gms.location;

/** The answer when the device's location settings satisfy the requests. */
public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
