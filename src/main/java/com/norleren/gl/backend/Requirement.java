/*
 * Each constant checks one device condition (network location provider, fine-location permission,
 * Wi-Fi scanning, network connectivity, GPS, microphone, storage, battery-optimization exemption)
 * and records the result as one bit in a shared static mask. updateMask reacts to changes in that
 * mask by sending user data, refreshing the main activity's permission item, and posting or
 * cancelling a single fix-me notification. PROVIDER and PERMISSION also override enforce to start
 * location updates and refresh geofences. checkAll runs every check, while the checker's
 * requirementsMet stops at the first unmet one, so bits for later constants keep their old values.
 */
package com.norleren.gl.backend;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.norleren.gl.AppNotificationChannel;
import com.norleren.gl.KGL;
import com.norleren.gl.MainActivity;
import com.norleren.gl.location.GPSControl;
import com.norleren.gl.location.Geofencer;
import com.norleren.gl.location.WatchService;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import java.lang.ref.WeakReference;

import org.jetbrains.anko.ServicesKt;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Notification.DEFAULT_SOUND;
import static android.app.Notification.DEFAULT_VIBRATE;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
import static android.os.Build.VERSION_CODES.N;
import static com.norleren.gl.session.ExtensionsKt.getKglInstance;
import static com.norleren.gl.session.ExtensionsKt.hasPermission;
import static com.norleren.gl.session.ExtensionsKt.getIS_MEIZU;

public enum Requirement {
    PROVIDER {
        @Override
        final public boolean isMet(Context ctx) {
            boolean r = ServicesKt.getLocationManager(ctx).isProviderEnabled(NETWORK_PROVIDER);
            this.updateMask(ctx, r);
            return r;
        }

        @Override
        public void enforce(Context ctx) {
            // Location updates start only once fine-location permission is granted, and calling
            // PERMISSION.isMet here also refreshes PERMISSION's own bit.
            if (PERMISSION.isMet(ctx)) {
                // On N and later the watch service is started or extended; earlier versions
                // request updates through GPSControl directly. Geofences are refreshed after
                // either path.
                if (VERSION.SDK_INT >= N) WatchService.controller.startOrExtend(ctx, null);
                else GPSControl.LocationRequester.requestLocationUpdates(GPSControl.requester, ctx, false, 2, null);
                Geofencer.Companion.refresh(ctx);
            }
        }
    }, PERMISSION {
        @Override
        final public boolean isMet(Context ctx) {
            boolean r = hasPermission(ctx, ACCESS_FINE_LOCATION);
            this.updateMask(ctx, r);
            return r;
        }

        @Override
        public void enforce(Context ctx) {
            // Unlike PROVIDER, this does not check PERMISSION first before starting updates.
            if (VERSION.SDK_INT >= N) WatchService.controller.startOrExtend(ctx, null);
            else GPSControl.requester.requestLocationUpdates(ctx, true);
            Geofencer.Companion.refresh(ctx);
        }
    }, WIFI {
        @Override
        @SuppressLint("NewApi")
        final public boolean isMet(Context ctx) {
            // Met on any version below JELLY_BEAN_MR2. From JELLY_BEAN_MR2 on, it is met on
            // devices where getIS_MEIZU is true, or when Wi-Fi scanning is always available.
            boolean r = VERSION.SDK_INT < JELLY_BEAN_MR2 || Build.VERSION.SDK_INT >= JELLY_BEAN_MR2 && getIS_MEIZU() || ServicesKt.getWifiManager(ctx).isScanAlwaysAvailable();
            this.updateMask(ctx, r);
            return r;
        }
    }, INTERNET {
        @Override
        final public boolean isMet(Context ctx) {
            boolean r = com.droid.extensions.device.DeviceKt.isNetworkConnected(ctx);
            this.updateMask(ctx, r);
            return r;
        }
    }, GPS {
        @Override
        final public boolean isMet(Context ctx) {
            boolean r = ServicesKt.getLocationManager(ctx).isProviderEnabled(GPS_PROVIDER);
            this.updateMask(ctx, r);
            return r;
        }
    }, MICROPHONE {
        @Override
        final public boolean isMet(Context ctx) {
            boolean r = hasPermission(ctx, RECORD_AUDIO);
            this.updateMask(ctx, r);
            return r;
        }
    }, STORAGE {
        @Override
        final public boolean isMet(Context ctx) {
            boolean r = hasPermission(ctx, WRITE_EXTERNAL_STORAGE);
            this.updateMask(ctx, r);
            return r;
        }
    }, WHITE_LIST {
        @Override
        final public boolean isMet(Context ctx) {
            // Below N this is always met and updateMask is never called, so this constant's bit
            // keeps its initial clear value there.
            boolean r = VERSION.SDK_INT < N || ServicesKt.getPowerManager(ctx).isIgnoringBatteryOptimizations("gl.kid.alert");
            if (VERSION.SDK_INT >= N) this.updateMask(ctx, r);
            return r;
        }
    };

    /**
     * Bit i set means the constant with ordinal i was unmet at its last check. It starts at 0, so
     * a constant that was never checked counts as met. Reordering the constants moves their bits.
     */
    private static int unmetMask = 0;

    protected final void updateMask(Context ctx, boolean isOn) {
        final int oldMask = unmetMask;
        // Example: GPS has ordinal 4, so its bit is 16. An unmet GPS ORs in 16, and a met GPS
        // clears it with AND ~16.
        unmetMask = isOn ? unmetMask & ~(1 << this.ordinal()) : unmetMask | (1 << this.ordinal());

        KGL kgl = getKglInstance();
        if (kgl != null) {
            // A nonzero family state skips every side effect. INTERNET only updates its bit,
            // although that bit still counts in the mask tests made for other constants.
            if (kgl.getFamilyState() == 0 && this != INTERNET) {
                // User data is sent on any change to the mask, in either direction.
                if (unmetMask != oldMask) kgl.getUser().send();
                if (unmetMask == 0) {
                    // Cleanup runs only on the transition from some unmet to all met. It clears
                    // the flag that blocks new fix-me notifications and cancels the notification
                    // under the same id used when posting it.
                    if (oldMask != 0) {
                        UserData.INSTANCE.setFixMeNotif(false);
                        NotificationManager nm = ServicesKt.getNotificationManager(ctx);
                        nm.cancel(61893);

                        WeakReference<MainActivity> ref = KGL.Companion.getMainActivityRef();
                        MainActivity mainActivity = ref != null ? ref.get() : null;
                        if (mainActivity != null) mainActivity.updatePermissionItem();
                    }
                } else if (!isOn && (oldMask != unmetMask) && KGL.Companion.hasMainActivity()) {
                    WeakReference<MainActivity> ref = KGL.Companion.getMainActivityRef();
                    MainActivity mainActivity = ref != null ? ref.get() : null;
                    if (mainActivity != null) mainActivity.updatePermissionItem();

                    // Storage and microphone changes update the activity but never post the
                    // notification.
                    if (this != STORAGE && this != MICROPHONE) {
                        UserData settings = UserData.INSTANCE;
                        // The notification is posted only when the feature is enabled, none is
                        // already flagged as shown, notifications are on, and the app is not
                        // hidden.
                        if (settings.getOopsEnabled() && !settings.getFixMeNotif() && settings.isNotificationsOn() && !settings.getAppHidden()) {
                            WeakReference<MainActivity> startedRef = KGL.Companion.getMainActivityRef();
                            MainActivity startedActivity = startedRef != null ? startedRef.get() : null;
                            // The notification is shown when no activity is alive, or when the
                            // live one is not started.
                            boolean show = startedActivity == null || !startedActivity.isStarted();
                            if (show) {
                                NotificationManager nm = ServicesKt.getNotificationManager(ctx);
                                String chId = AppNotificationChannel.FIX_ME.name();
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, chId);
                                // Setting the flag makes getFixMeNotif true, which blocks further
                                // notifications until the all-met branch clears it.
                                settings.setFixMeNotif(true);
                                int color = Color.RED;
                                builder.setSmallIcon(R.drawable.notif);
                                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                                builder.setContentTitle(ctx.getString(R.string.app_name));
                                String subtext = ctx.getString(R.string.notif_fix_me);
                                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(subtext));
                                builder.setContentText(subtext);
                                builder.setLights(color, 500, 1000);
                                builder.setOngoing(true);
                                // The resolution extra set to true goes to MainActivity when the
                                // notification is tapped.
                                Bundle extras = ExtensionsKt.toBundle(kotlin.TuplesKt.to("resolution", true));
                                Intent intent = new Intent(ctx, MainActivity.class);
                                intent.setFlags(0);
                                intent.putExtras(extras);
                                PendingIntent pi = PendingIntent.getActivity(ctx, 555, intent, 0);
                                builder.setContentIntent(pi);
                                if (settings.isSoundOn()) builder.setDefaults(DEFAULT_SOUND);
                                if (settings.isVibrateOn()) builder.setDefaults(DEFAULT_VIBRATE);
                                nm.notify(61893, builder.build());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * By default this does nothing; only PROVIDER and PERMISSION override it.
     */
    public void enforce(Context ctx) {
    }

    abstract public boolean isMet(Context ctx);

    public final static RequirementChecker CHECKER = new RequirementChecker();

    public static final class RequirementChecker {
        public boolean allRequirementsMet(Context ctx) {
            return requirementsMet(ctx, Requirement.values());
        }

        public boolean requirementsMet(Context ctx, Requirement ... requirements) {
            // Returns at the first unmet requirement, so later requirements are neither checked
            // nor have their bits updated. An empty argument list returns true.
            for (Requirement r : requirements) if (!r.isMet(ctx)) return false;
            return true;
        }

        private RequirementChecker() {}
    }

    static public int getUnmetMask() {return unmetMask;}

    /** Checks every requirement (each check updates its bit of the mask); true when all are met. */
    public static boolean checkAll(Context ctx) {
        boolean all = true;
        // The non-short-circuit &= makes every isMet run, so every bit is refreshed even after a
        // failure.
        for (Requirement r : values()) all &= r.isMet(ctx);
        return all;
    }
}
