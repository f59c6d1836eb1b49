// Replacement for the fused location provider (play-services-location, not served here): works in this process,
// handing on to android.location.LocationManager; written from the app's callers.
// A request asks LocationManager for updates from the providers its priority allows (high accuracy: GPS and network;
// balanced and low power: network, else GPS; no power: passive), at its interval and smallest displacement, on the main
// looper; each fix is sent, as a copy with the provider "fused", through the request's PendingIntent with a
// LocationResult extra. A new request with the
// same PendingIntent replaces the old one; a request ends after its expiration duration or when its PendingIntent is
// cancelled. Without location permission LocationManager throws SecurityException, as the real client does.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<PendingIntent, LocationListener> requests = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
        removeLocationUpdates(callbackIntent);
        final LocationManager manager = manager();
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The fused provider hands out its own fixes: a copy under the provider name "fused".
                Location fused = new Location(location);
                fused.setProvider("fused");
                try {
                    callbackIntent.send(context, 0, LocationResult.toIntent(fused));
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(callbackIntent);
                }
            }
        };
        long minTime = request.getPriority() == LocationRequest.PRIORITY_NO_POWER ? request.getFastestInterval() : request.getInterval();
        for (String provider : providers(request.getPriority(), manager))
            manager.requestLocationUpdates(provider, minTime, request.getSmallestDisplacement(), listener, Looper.getMainLooper());
        requests.put(callbackIntent, listener);
        if (request.getExpirationDuration() != Long.MAX_VALUE)
            main.postDelayed(() -> {
                if (requests.get(callbackIntent) == listener) removeLocationUpdates(callbackIntent);
            }, request.getExpirationDuration());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        LocationListener listener = requests.remove(callbackIntent);
        if (listener != null) manager().removeUpdates(listener);
        return Tasks.forResult(null);
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providers(int priority, LocationManager manager) {
        List<String> all = manager.getAllProviders();
        List<String> chosen = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            if (all.contains(LocationManager.GPS_PROVIDER)) chosen.add(LocationManager.GPS_PROVIDER);
            if (all.contains(LocationManager.NETWORK_PROVIDER)) chosen.add(LocationManager.NETWORK_PROVIDER);
        } else if (priority != LocationRequest.PRIORITY_NO_POWER) {
            if (all.contains(LocationManager.NETWORK_PROVIDER)) chosen.add(LocationManager.NETWORK_PROVIDER);
            else if (all.contains(LocationManager.GPS_PROVIDER)) chosen.add(LocationManager.GPS_PROVIDER);
        }
        if (chosen.isEmpty()) chosen.add(LocationManager.PASSIVE_PROVIDER);
        return chosen;
    }
}
