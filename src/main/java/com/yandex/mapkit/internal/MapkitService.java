/*
 * Keeps this app's MapKit master running as a service that a repeating alarm restarts every
 * fifteen minutes. The first start command after creation tries to become master. On failure it
 * cancels the alarm, stops itself and hands the role to another app by calling an election.
 */
package com.yandex.mapkit.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MapkitService extends Service {
    public static void start() {
        Context context = com.yandex.runtime.Runtime.getApplicationContext();
        setAlarm(context);
        context.startService(new Intent(context, MapkitService.class));
    }

    public static void stop() {
        Context context = com.yandex.runtime.Runtime.getApplicationContext();
        cancelAlarm(context);
        context.stopService(new Intent(context, MapkitService.class));
    }

    private static PendingIntent getAlarmIntent(Context context) {
        // Using the same request code and explicit intent returns a matching PendingIntent each
        // time, so cancelAlarm removes the one setAlarm armed.
        return PendingIntent.getService(context, 0,
                new Intent(context, MapkitService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long millis = System.currentTimeMillis();
        // The first firing is one period from now. Starting at time T, it fires at T+900000,
        // T+1800000 and so on.
        alarmManager.setRepeating(AlarmManager.RTC, millis + REPEAT_ALARM_MS, REPEAT_ALARM_MS,
                getAlarmIntent(context));
    }

    private static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
    }

    static final int REPEAT_ALARM_MS = 15 * 60 * 1000;
    Integer lastStartId_;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastStartId_ = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(int) stops the service only if that ID is the newest one delivered. A newer
        // start has just arrived, so this closes out the previous start and the service keeps
        // running.
        if (lastStartId_ != null) {
            stopSelf(lastStartId_);
        } else {
            if (!NativeElectionController.startMaster(this)) {
                cancelAlarm(this);
                stopSelf();
                NativeElectionController.disableReceiver(this, MapkitElection.MapkitElectionReceiver.class);
                MapkitElection.broadcastElection(this);
                return START_NOT_STICKY;
            }
        }

        lastStartId_ = new Integer(startId);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }
}
