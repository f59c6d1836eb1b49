/*
 * Runs a broadcast election so that one app holding this receiver runs MapKit as master. An
 * election broadcast or a device boot makes each enabled receiver arm a victory alarm three
 * seconds out and broadcast its own version. A receiver that hears a version comparing higher than
 * its own cancels its alarm. When an alarm fires, its victory broadcast names the sending package:
 * that app starts master, while the others stop master or, if their own version compares higher
 * than the winner's, call a new election. A winner that fails to start disables its receiver and
 * calls a fresh election.
 */
package com.yandex.mapkit.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MapkitElection {
    public static final String MAPKIT_ELECTION_ACTION = "com.yandex.maps.mapkit.MAPKIT_ELECTION_ACTION";
    public static final String MAPKIT_VICTORY_ACTION = "com.yandex.maps.mapkit.MAPKIT_VICTORY_ACTION";
    public static final String MAPKIT_VERSION_ACTION = "com.yandex.maps.mapkit.MAPKIT_VERSION_ACTION";

    /**
     * Extra keys carry the sending package name (victory broadcasts only), the version string and
     * the package update time.
     */
    public static final String PACKAGE_EXTRA_KEY = "PACKAGE_EXTRA_KEY";
    public static final String VERSION_EXTRA_KEY = "VERSION_EXTRA_KEY";
    public static final String UPDATE_TIME_EXTRA_KEY = "UPDATE_TIME_EXTRA_KEY";

    public static void broadcastElection(Context context) {
        Intent i = new Intent(MAPKIT_ELECTION_ACTION);
        context.sendBroadcast(i);
    }

    private static void broadcastVersion(Context context) {
        Intent i = new Intent(MAPKIT_VERSION_ACTION);
        putVersionToIntent(context, i);
        context.sendBroadcast(i);
    }

    /**
     * Rebuilds the victory PendingIntent (same action, request code 0) and cancels it, so a
     * pending victory alarm for this app does not fire.
     */
    private static void cancelVictoryAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getVictoryAlarmIntent(context));
    }

    /**
     * The intent carries this package name and version so every receiver can tell who claims
     * victory. FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same action and
     * request code before making a new one, so the extras are always current.
     */
    private static PendingIntent getVictoryAlarmIntent(Context context) {
        Intent i = new Intent(MAPKIT_VICTORY_ACTION);
        i.putExtra(PACKAGE_EXTRA_KEY, context.getPackageName());
        putVersionToIntent(context, i);
        return PendingIntent.getBroadcast(context, 0, i,
                    PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static void onLose(Context context) {
        NativeElectionController.stopMaster(context);
        cancelVictoryAlarm(context);
    }

    /**
     * If MapKit cannot start, this app withdraws. It stops master and cancels its alarm, disables
     * its receiver so it stops answering elections, and calls a new election for the remaining
     * apps.
     */
    private static void onVictory(Context context) {
        if (!NativeElectionController.startMaster(context)) {
            onLose(context);
            NativeElectionController.disableReceiver(context, MapkitElectionReceiver.class);
            broadcastElection(context);
        }
    }

    private static void putVersionToIntent(Context context, Intent i) {
        MapkitVersion v = NativeElectionController.getMapkitVersion(context);
        i.putExtra(VERSION_EXTRA_KEY, v.getVersionName());
        i.putExtra(UPDATE_TIME_EXTRA_KEY, v.getUpdateTime());
    }

    /**
     * RTC does not wake the device, so the alarm fires at or after its target. For example, at a
     * wall clock of 1,000,000 ms the victory broadcast is due at 1,003,000 ms, leaving other apps
     * three seconds to answer with a higher version.
     */
    private static void setVictoryAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long millis = System.currentTimeMillis();
        alarmManager.set(AlarmManager.RTC, millis + 3000,
                getVictoryAlarmIntent(context));
    }

    private static String tag(Context context) {
        return context.getPackageName() + ":" + MapkitElection.class.getCanonicalName();
    }

    public static class MapkitElectionReceiver extends BroadcastReceiver {

        private static boolean isBootAction(String action) {
            return action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                    action.equals("android.intent.action.QUICKBOOT_POWERON");
        }

        /**
         * getLong returns 0 for a missing key and the result is boxed, so updateTime is never
         * null. Only a missing version string makes this return null.
         */
        private static MapkitVersion getVersionFromIntent(Intent i) {
            Bundle extras = i.getExtras();
            String version = extras.getString(VERSION_EXTRA_KEY);
            Long updateTime = extras.getLong(UPDATE_TIME_EXTRA_KEY);
            if (version != null && updateTime != null)
                return new MapkitVersion(version, updateTime);
            return null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Boot counts as an election start, so after a restart the apps re-elect a master
            // without any app asking.
            if (action.equals(MAPKIT_ELECTION_ACTION) || isBootAction(action)) {
                Log.i(tag(context), "Election has started");
                setVictoryAlarm(context);
                broadcastVersion(context);
                return;
            }
            // Our own version broadcast reaches this receiver too, and since it compares equal it
            // leaves our alarm set. Only a sender whose version compares higher than ours cancels
            // our alarm.
            if (action.equals(MAPKIT_VERSION_ACTION)) {
                MapkitVersion newVersion = getVersionFromIntent(intent);
                if (newVersion != null)
                    if (NativeElectionController.getMapkitVersion(context).compareTo(newVersion) < 0)
                          cancelVictoryAlarm(context);
                return;
            }
            if (action.equals(MAPKIT_VICTORY_ACTION)) {
                Bundle extras = intent.getExtras();
                String winnerName = extras.getString(PACKAGE_EXTRA_KEY);
                MapkitVersion winnerVersion = getVersionFromIntent(intent);
                // Victory broadcasts that lack a package name or version are ignored.
                if (winnerName != null && winnerVersion != null)
                    if (winnerName.equals(context.getPackageName())) {
                        Log.i(tag(context), "Election winner");
                        onVictory(context);
                    }
                    else {
                        Log.i(tag(context), "Election is lost");
                        MapkitVersion curVersion = NativeElectionController.getMapkitVersion(context);
                        // A loser that compares higher than the winner calls a new election
                        // instead of accepting the result. Otherwise it gives up master and
                        // cancels its own pending alarm.
                        if (curVersion.compareTo(winnerVersion) > 0)
                            broadcastElection(context);
                        else
                            onLose(context);
                    }
                return;
            }
        }
    }
}
