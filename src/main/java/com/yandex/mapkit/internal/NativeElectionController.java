/*
 * Carries out election outcomes in this process. It starts or stops MapKit as master and reports
 * each change to one static result listener. It also toggles this app's election receiver in the
 * package manager and supplies the version used in comparisons. Both enable and disable end by
 * broadcasting a new election.
 */
package com.yandex.mapkit.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.SourcesVersion;

public class NativeElectionController implements ElectionController {
    public static void disableReceiver(Context context, Class<?> cls) {
        changeReceiverStatus(context, cls, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public static void enableReceiver(Context context, Class<?> cls) {
        changeReceiverStatus(context, cls, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }


    /**
     * Combines the MapKit sources version with the package's last update time. If the package
     * lookup fails, the time is 0.
     */
    public static MapkitVersion getMapkitVersion(Context context) {
        return new MapkitVersion(SourcesVersion.get(), updateTime(context));
    }

    /**
     * The listener must be set first: if it is null, the notify call throws after MapKit has
     * already started, and the method returns false. Any Throwable from initialize or onStart
     * likewise becomes false plus a log entry.
     */
    public static boolean startMaster(Context context) {
        boolean started = true;
        Log.i(tag(context), "Starting master");
        try {
            MapKitFactory.initialize(context);
            MapKitFactory.getInstance().onStart();
            electionResultListener.onObtainMasterStatus();
        } catch(Throwable t) {
            started = false;
            Log.e(tag(context), t.toString());
        }
        return started;
    }

    /**
     * Failures are only logged. The listener hears of the loss before MapKit stops.
     */
    public static void stopMaster(Context context) {
        Log.i(tag(context), "Stopping master");
        try {
            electionResultListener.onLoseMasterStatus();
            MapKitFactory.getInstance().onStop();
        } catch(Throwable t) {
            Log.e(tag(context), t.toString());
        }
    }

    private static void changeReceiverStatus(Context context, Class<?> cls, int value) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context.getApplicationContext(), cls);
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(cn, value, PackageManager.DONT_KILL_APP);
    }

    private static String tag(Context context) {
        return context.getPackageName() + ":" + NativeElectionController.class.getCanonicalName();
    }

    private static long updateTime(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    public void disable() {
        Context context = com.yandex.runtime.Runtime.getApplicationContext();
        stopMaster(context);
        // The receiver is disabled before the broadcast, so this app takes no part in the election
        // it is calling.
        disableReceiver(context, MapkitElection.MapkitElectionReceiver.class);
        MapkitElection.broadcastElection(context);
    }

    @Override
    public void enable() {
        Context context = com.yandex.runtime.Runtime.getApplicationContext();
        enableReceiver(context, MapkitElection.MapkitElectionReceiver.class);
        MapkitElection.broadcastElection(context);
    }

    @Override
    public void setElectionResultListener(ElectionResultListener electionResultListener) {
        NativeElectionController.electionResultListener = electionResultListener;
    }

    /**
     * Static, so setting it through any instance replaces it for all instances.
     */
    private static ElectionResultListener electionResultListener;
}
