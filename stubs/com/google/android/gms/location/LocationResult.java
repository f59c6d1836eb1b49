// Replacement for the fused location provider (play-services-location, not served here): works in this process,
// handing on to android.location.LocationManager; written from the app's callers.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The fixes delivered to a request's PendingIntent (as an extra of the intent it sends). */
public final class LocationResult {
    static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** The result an intent sent for a location request carries, or null. */
    public static LocationResult extractResult(Intent intent) {
        ArrayList<Location> locations = intent == null ? null : intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return locations == null ? null : new LocationResult(locations);
    }

    /** The newest fix, or null. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return Collections.unmodifiableList(locations);
    }

    /** The intent (fill-in for the request's PendingIntent) that carries this fix. */
    static Intent toIntent(Location location) {
        ArrayList<Location> list = new ArrayList<>();
        list.add(location);
        return new Intent().putParcelableArrayListExtra(EXTRA_LOCATIONS, list);
    }
}
