package com.norleren.gl.location;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.norleren.gl.backend.Requirement;

import java.util.Timer;

/**
 * Location tracking on API 24 and later (GPSControl.requester hands over to {@link #scheduler}).
 * Fixes go, as before, through the fused location client to GPSControl's PendingIntent (type
 * LOCATION), where they are filtered and processed. Besides the passive long-interval request, a
 * periodic job (this JobService) asks for a short burst of fixes, since background apps get few
 * fixes from N on.
 */
public final class OGPSControl extends JobService {
    public static final OGPSControl.Scheduler scheduler = new OGPSControl.Scheduler();

    private static final int JOB_ID = 1893;
    /** The job's period; also the passive request's fastest interval. */
    private static final long TRACKING_PERIOD = 900000L;
    private static final long PASSIVE_INTERVAL = 3600000L;
    /** Request codes: the passive request and the on-demand requests keep their own PendingIntents. */
    private static final int PASSIVE = 1;
    private static final int ON_DEMAND = 2;

    @Override
    public boolean onStartJob(JobParameters params) {
        // The fixes reach GPSControl through its PendingIntent, so the job has nothing to wait for.
        GPSControl.requester.requestLocationUpdates(this, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static final class Scheduler {
        /** Set once the passive request is made, so it is made once per process. */
        private boolean started;

        /**
         * Schedules the periodic job, makes the passive request (fixes other apps ask for, at most
         * every 15 minutes) and registers the geofences. Needs the location permission.
         */
        public synchronized void startTracking(Context ctx) {
            if (started || !Requirement.PERMISSION.isMet(ctx)) return;
            JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobs.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, OGPSControl.class))
                    .setPeriodic(TRACKING_PERIOD)
                    .setPersisted(true)
                    .build());
            try {
                LocationServices.getFusedLocationProviderClient(ctx).requestLocationUpdates(
                        new LocationRequest()
                                .setPriority(LocationRequest.PRIORITY_NO_POWER)
                                .setInterval(PASSIVE_INTERVAL)
                                .setFastestInterval(TRACKING_PERIOD),
                        pendingIntentFor(ctx, PASSIVE));
                started = true;
            } catch (SecurityException e) {
                Log.w("OGPSControl", e);
            }
            Geofencer.Companion.registerGeofences(ctx);
        }

        /**
         * A short burst of fixes: forced asks for high accuracy every second for 7.1 s, otherwise
         * balanced accuracy for 3 s; both only once the member moved 5 m. A new burst replaces the
         * running one. Needs the location permission and provider.
         */
        public void requestLocationUpdates(Context ctx, boolean forced) {
            startTracking(ctx);
            if (!Requirement.CHECKER.requirementsMet(ctx, Requirement.PERMISSION, Requirement.PROVIDER)) return;
            LocationRequest request = forced
                    ? new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(1000L)
                            .setFastestInterval(0L)
                            .setSmallestDisplacement(5.0F)
                            .setExpirationDuration(7100L)
                    : new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setInterval(1000L)
                            .setSmallestDisplacement(5.0F)
                            .setExpirationDuration(3000L);
            try {
                LocationServices.getFusedLocationProviderClient(ctx).requestLocationUpdates(request, pendingIntentFor(ctx, ON_DEMAND));
            } catch (IllegalStateException e) {
                Log.w("OGPSControl", e);
                new Timer().schedule(new LocationRetryTask(ctx), 500L);
            } catch (SecurityException e) {
                Log.w("OGPSControl", e);
            }
        }

        /** GPSControl's LOCATION intent; the fused client fills in the fixes, so it is mutable. */
        private static PendingIntent pendingIntentFor(Context ctx, int requestCode) {
            Intent intent = new Intent(ctx, GPSControl.class).setAction("com.norleren.gl.GPSControl").setType("LOCATION");
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            return PendingIntent.getService(ctx, requestCode, intent, flags);
        }

        private Scheduler() {
        }
    }
}
