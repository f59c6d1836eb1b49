/*
 * IntentService that receives location fixes and zone events, filters them, and stores each
 * accepted fix on the signed-in user. LocationRequester starts tracking and asks the fused
 * location provider for updates, which come back to this service as PendingIntents of type
 * "LOCATION"; on Android N and later both calls are handed to OGPSControl.scheduler.
 * onHandleIntent routes each intent by type to handleLocation. handleLocation drops inaccurate or
 * implausible fixes, works out the geozone, and passes the remaining fixes to processLocation.
 * processLocation relays blurred coordinates over walkie-talkie connections, records history,
 * updates the user and MainActivity, and sends the user when the fix is forced or has changed.
 */
package com.norleren.gl.location;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.norleren.gl.KGL;
import com.norleren.gl.MainActivity;
import com.norleren.gl.ScheduleService;
import com.norleren.gl.backend.HistoryKt;
import com.norleren.gl.backend.Requirement;
import com.norleren.gl.backend.UserData;
import com.norleren.gl.model.Geozone;
import com.norleren.gl.model.Member;
import com.norleren.gl.session.ExtensionsKt;
import com.norleren.gl.walkietalkie.WalkieTalkieConnection;
import com.norleren.gl.walkietalkie.WalkieTalkieManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.Timer;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class GPSControl extends IntentService {
    /**
     * Shared requester used by onHandleIntent, handleLocation and LocationRetryTask.
     */
    public static final GPSControl.LocationRequester requester = new GPSControl.LocationRequester((DefaultConstructorMarker) null);
    /**
     * Process-wide flag set by startTracking's pre-N path and checked there and in onHandleIntent,
     * so the background request is registered only once.
     */
    private static boolean started;
    private static final UserData userData = UserData.INSTANCE;

    public static final class LocationRequester {
        /**
         * On pre-N devices this registers a low-cost background request: PRIORITY_NO_POWER only
         * receives fixes requested by others, nominally hourly and at most every 15 minutes.
         * Geofences are registered afterwards. It needs location permission and an unset started
         * flag.
         */
        public final void startTracking(Context ctx) {
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                OGPSControl.scheduler.startTracking(ctx);
            } else if (!GPSControl.isStarted() && Requirement.PERMISSION.isMet(ctx)) {
                // The flag is set before the request and stays set even if the request throws.
                GPSControl.setStarted(true);
                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(ctx);

                try {
                    client.requestLocationUpdates(
                            (new LocationRequest())
                                    .setPriority(LocationRequest.PRIORITY_NO_POWER)
                                    .setInterval(3600000L)
                                    .setFastestInterval(900000L),
                            pendingIntentFor(ctx, "LOCATION"));
                } catch (SecurityException e) {
                }

                // Geofences are registered whether or not the location request succeeded.
                Geofencer.Companion.registerGeofences(ctx);
            }

        }

        /**
         * Kotlin default-argument bridge: bit 2 of mask means forced was omitted, so it becomes
         * false; for example, mask 2 with forced true still passes false. The marker is ignored.
         */
        public static void requestLocationUpdates(LocationRequester requester, Context ctx, boolean forced, int mask, Object marker) {
            requester.requestLocationUpdates(ctx, (mask & 2) != 0 ? false : forced);
        }

        /**
         * Does nothing unless the user is signed in. Before N it first ensures background
         * tracking, then, if permission and provider requirements hold, asks for a short burst of
         * updates. A forced burst uses high accuracy for 7.1 s with no fastest-interval limit;
         * otherwise it uses balanced power for 3 s. Both use a 1 s interval and ignore moves under
         * 5 m, and both deliver through the same "LOCATION" PendingIntent.
         */
        public final void requestLocationUpdates(Context ctx, boolean forced) {
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
            if (KGL.Companion.isSignedIn()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    OGPSControl.scheduler.requestLocationUpdates(ctx, forced);
                } else {
                    this.startTracking(ctx);
                    if (Requirement.CHECKER.requirementsMet(ctx, Requirement.PERMISSION, Requirement.PROVIDER)) {
                        try {
                            LocationServices.getFusedLocationProviderClient(ctx).requestLocationUpdates(forced ?
                                            (new LocationRequest())
                                                    .setExpirationDuration(7100L)
                                                    .setInterval(1000L)
                                                    .setFastestInterval(0L)
                                                    .setSmallestDisplacement(5.0F)
                                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY) :
                                            (new LocationRequest())
                                                    .setExpirationDuration(3000L)
                                                    .setInterval(1000L)
                                                    .setSmallestDisplacement(5.0F)
                                                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
                                    this.pendingIntentFor(ctx, "LOCATION"));
                        } catch (IllegalStateException e) {
                            // An IllegalStateException leads to one unforced retry 500 ms later
                            // through LocationRetryTask; other exceptions are only printed.
                            e.printStackTrace();
                            (new Timer()).schedule(new LocationRetryTask(ctx), 500L);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        }

        /**
         * The hash of type is the request code and type is also the intent's MIME type, so each
         * type gets its own PendingIntent and onHandleIntent can switch on getType.
         * FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
         */
        private final PendingIntent pendingIntentFor(Context ctx, String type) {
            PendingIntent result = PendingIntent.getService(ctx, type.hashCode(), ((new Intent(ctx, GPSControl.class)).setAction("com.norleren.gl.GPSControl")).setType(type), PendingIntent.FLAG_UPDATE_CURRENT);
            if (result == null) {
                Intrinsics.throwNpe();
            }
            return result;
        }


        private LocationRequester() {
        }

        /**
         * Synthetic constructor through which the static field builds the private class; the
         * marker is ignored.
         */
        public LocationRequester(DefaultConstructorMarker marker) {
            this();
        }

    }

    /**
     * Gate for incoming fixes; it ignores them when signed out or when the fix is null. With no
     * stored location, or a stored one whose provider is "lkl", the fix is processed as forced at
     * once. Otherwise it drops poor-accuracy fixes, checks for jumps and implausible speed, and
     * then uses zone matching to choose between unforced processing, rescheduling, or a zone
     * change.
     */
    private final void handleLocation(Location location) {
        if (!KGL.Companion.isSignedIn() || location == null)
            return;
        float accuracy = location.getAccuracy();

        if (ExtensionsKt.getKglFromService(this).getUser().getLocation() != null) {
            Location lastLoc = ExtensionsKt.getKglFromService(this).getUser().getLocation();
            if (lastLoc == null)
                Intrinsics.throwNpe();
            if (!Intrinsics.areEqual(lastLoc.getProvider(), "lkl"))
            {
                // For example, a fix with 200 m accuracy is dropped here.
                if (accuracy > 150)
                    return;
            } else
                { processLocation(location, true); return; }
        } else {
            processLocation(location, true); return;
        }

        Location lastLocation = ExtensionsKt.getKglFromService(this).getUser().getLocation();
        if (lastLocation != null) {
            float distance = lastLocation.distanceTo(location);
            // timeDiff is in whole seconds. When it is 0, any nonzero distance divides to infinity
            // and takes the speed branch below, while a zero distance gives NaN and does not.
            long timeDiff = (location.getTime() - lastLocation.getTime()) / 1000L;
            // A Wi-Fi fix more than 10 km from the stored one is discarded and a fresh unforced
            // request is issued instead.
            if (Intrinsics.areEqual(location.getProvider(), "wifi") && distance > 10000.0F) {
                LocationRequester.requestLocationUpdates(requester, this, false, 2, null);
                return;
            }

            // Implausible speed: only refresh the timestamp of the stored location
            if (distance / timeDiff > 100) {
                // Example: 3000 m in 20 s is 150 m/s, which is above 100, so the new fix is
                // discarded and only the stored fix's time is set to now.
                lastLocation = ExtensionsKt.getKglFromService(this).getUser().getLocation();
                if (lastLocation == null)
                    Intrinsics.throwNpe();
                lastLocation.setTime(com.droid.extensions.time.TimeKt.now());
                return;
            }
        }

        String currentZone = this.userData.getCurrentZone();
        // Starting bound for the nearest-zone search; a zone wins only if its centre is closer
        // than the best found so far.
        float smallestDistance = 2.00375E07F;
        // An empty name means no zone matched.
        String newZoneName = "";
        // Iteration holds the geozone map's monitor, so code synchronizing on the same map cannot
        // change it mid-loop.
        synchronized (ExtensionsKt.getKglFromService(this).getGeozones()) {
            for (Geozone zone : ExtensionsKt.getKglFromService(this).getGeozones().values()) {
                float pointAccuracy = location.getAccuracy();
                float distanceToCenter = location.distanceTo(zone.getLoc());
                // A zone matches when its centre lies within radius plus fix accuracy; for
                // example, radius 100 and accuracy 30 let a fix 120 m from the centre match.
                float effectiveRadius = (float) zone.getRadius() + pointAccuracy;
                if (distanceToCenter < effectiveRadius) {
                    // The nearest match wins, but the loop stops as soon as the current zone
                    // becomes the nearest so far, so zones later in the iteration are not
                    // examined.
                    if (distanceToCenter < smallestDistance) {
                        smallestDistance = distanceToCenter;
                        newZoneName = zone.getName();
                        if (Intrinsics.areEqual(zone.getName(), currentZone))
                            break;
                    }
                }
            }
        }

        // Inside the same zone, only "fused" fixes are processed, and they are unforced so they
        // are sent only if they changed; fixes from other providers are dropped.
        if (Intrinsics.areEqual(newZoneName, currentZone)) {
            if (Intrinsics.areEqual(location.getProvider(), "fused")) {
                processLocation(this, location, false, 2, null);
            }
        } else {
            SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            Intrinsics.checkExpressionValueIsNotNull(defaultSharedPrefs, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
            // A zone change from a "fused" fix worse than 20 m goes through only when the "fap"
            // preference is true, and that preference is reset to false, so one such fix passes
            // per setting. Otherwise the next schedule is arranged and the fix is dropped.
            if (Intrinsics.areEqual(location.getProvider(), "fused") && location.getAccuracy() > 20) {
                if (!defaultSharedPrefs.getBoolean("fap", false)) {
                    ScheduleService.Companion.scheduleNext(this);
                    return;
                }

                SharedPreferences.Editor editor = defaultSharedPrefs.edit();
                Intrinsics.checkExpressionValueIsNotNull(editor, "editor");
                editor.putBoolean("fap", false);
                editor.apply();
                editor.commit();
            }

            // When the "ggz" value equals the current zone, nothing changes and only the next
            // schedule is arranged. Otherwise the current zone becomes the "ggz" value in both
            // branches, since the else branch is taken only when it equals newZoneName. The fix is
            // then processed as forced.
            String globalZone = defaultSharedPrefs.getString("ggz", "");
            if (Intrinsics.areEqual(globalZone, currentZone)) {
                ScheduleService.Companion.scheduleNext(this);
            } else {
                if (!Intrinsics.areEqual(globalZone, newZoneName)) {
                    Intrinsics.checkExpressionValueIsNotNull(globalZone, "ggz");
                    userData.setCurrentZone(globalZone);
                } else {
                    userData.setCurrentZone(newZoneName);
                }

                processLocation(location, true);
            }
        }
    }

    /**
     * Kotlin default-argument bridge: bit 2 of mask makes forced false, and the marker is ignored.
     */
    public static void processLocation(GPSControl control, Location location, boolean forced, int mask, Object marker) {
        if ((mask & 2) != 0)
            forced = false;
        control.processLocation(location, forced);
    }

    public static final boolean isStarted() {
        return started;
    }

    public static final void setStarted(boolean value) {
        started = value;
    }

    /**
     * Relays, records, stores and publishes one fix. Any throwable, checked ones included, is
     * rethrown unchanged.
     */
    public final void processLocation(Location location, boolean forced) {
        try {
            Intrinsics.checkParameterIsNotNull(location, "location");
            // Only while WatchService is running and ticking does each key in recentStarts get the
            // fix; keys without a connection yield null and are skipped.
            if (WatchService.controller.isRunning()) {
                Set<String> recentStarts = WatchService.controller.getRecentStarts();
                if (WatchService.controller.isTicking() && !recentStarts.isEmpty()) {
                    Collection<WalkieTalkieConnection> connections = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(recentStarts, 10));
                    for (String key : recentStarts) {
                        connections.add((WalkieTalkieConnection) WalkieTalkieManager.INSTANCE.getConnections().get(key));
                    }
                    for (WalkieTalkieConnection connection : connections) {
                        if (connection == null) {
                            continue;
                        }
                        // Coordinates shared over the walkie-talkie are slightly blurred
                        JSONObject message = new JSONObject();
                        message.accumulate("type", "location");
                        // Each coordinate shifts by between -0.00005 and just under +0.00005
                        // degrees; for example, nextDouble 0.9 gives (0.9 - 0.5) / 10000 =
                        // +0.00004.
                        message.accumulate("lat",
                                location.getLatitude()
                                + (Member.Companion.getRandom().nextDouble() - 0.5) / 10000.0);
                        message.accumulate("lng",
                                location.getLongitude()
                                + (Member.Companion.getRandom().nextDouble() - 0.5) / 10000.0);
                        message.accumulate("acc", location.getAccuracy());
                        message.accumulate("ts", location.getTime());
                        connection.sendJson(message);
                    }
                }
            }

            // History recording and geofence checks run only when the family state is 0.
            if (ExtensionsKt.getKglFromService(this).getFamilyState() == 0) {
                HistoryKt.recordLocation(this, location);
                Geofencer.Companion.checkLocation(location, this);
            }

            // Send only when forced, moved more than 10 m, improved accuracy or an update was requested
            boolean changed;
            // Unforced calls need a stored location; handleLocation only makes them after it has
            // seen one. Example: the fix moved 6 m with accuracy 10 against a stored accuracy of
            // 15, so changed is true. Against a stored accuracy of 8, changed is true only if an
            // update was requested.
            if (!forced) {
                Location lastLocation = ExtensionsKt.getKglFromService(this).getUser().getLocation();
                if (lastLocation == null)
                    Intrinsics.throwNpe();

                if (!(lastLocation.distanceTo(location) > (float) 10)) {
                    Location previous = ExtensionsKt.getKglFromService(this).getUser().getLocation();
                    if (previous == null)
                        Intrinsics.throwNpe();

                    changed = previous.getAccuracy() > location.getAccuracy() || UserData.INSTANCE.getUpdateRequested();
                } else {
                    changed = true;
                }
            } else {
                changed = true;
            }

            // The update-request flag is cleared on every call, after it has been read above.
            UserData.INSTANCE.setUpdateRequested(false);
            // The new fix is stored before the UI update and the send, so both see it.
            ExtensionsKt.getKglFromService(this).getUser().setLocation(location);
            WeakReference<MainActivity> activityRef = KGL.Companion.getMainActivityRef();
            if (activityRef != null) {
                MainActivity mainActivity = activityRef.get();
                if (mainActivity != null) {
                    // On the UI thread the activity is updated directly; otherwise ActivityUpdater
                    // is posted and reads the user when it runs.
                    if (com.droid.extensions.uithread.UiThreadKt.isUiThread())
                        mainActivity.updateUser(ExtensionsKt.getKglFromService(this).getUser());
                    else
                        com.droid.extensions.uithread.UiThread.getHandler().post(new ActivityUpdater(mainActivity, this));
                }
            }

            // The send happens only after the fix has been stored.
            if (forced || changed) {
                ExtensionsKt.getKglFromService(this).getUser().send();
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are ignored when signed out or null; otherwise background tracking is started if
        // the flag is still unset.
        if (KGL.Companion.isSignedIn() && intent != null) {
            if (!started)
                requester.startTracking(this);

            String type = intent.getType();
            if (type != null) {
                // "LOCATION" intents carry a LocationResult from the fused provider, and "WIFI"
                // and "HIGH" carry a "location" extra. "NEW_ZONE" carries a serialized zone, which
                // is parsed and added to the geofencer; a zone that fails to parse is dropped.
                switch (type) {
                    case "LOCATION":
                        LocationResult result = LocationResult.extractResult(intent);
                        handleLocation(result != null ? result.getLastLocation() : null);
                        return;
                    case "WIFI":
                    case "HIGH":
                        handleLocation((Location) intent.getParcelableExtra("location"));
                        return;
                    case "NEW_ZONE":
                        Geozone.GeozoneParser zoneParser = Geozone.Companion;
                        String intentZone = intent.getStringExtra("zone");
                        Intrinsics.checkExpressionValueIsNotNull(intentZone, "intent.getStringExtra(\"zone\")");
                        Geozone zone = zoneParser.fromString(intentZone);
                        if (zone != null)
                            Geofencer.Companion.addZone(this, zone);
                        return;
                    default:
                        break;
                }
            }

            // Any other type, or a missing type, only triggers an unforced update request.
            LocationRequester.requestLocationUpdates(requester, this, false, 2, null);
        }

    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the cast is unchecked and the
        // original throwable propagates unchanged; the method never returns normally.
        throw (T) thrown;
    }

    public GPSControl() {
        // The name is used for the IntentService worker thread.
        super("GPSControl");
    }
}
