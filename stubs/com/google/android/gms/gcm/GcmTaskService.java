// Replacement for GCM Network Manager (play-services-gcm, not served here): works in this process; written from the
// app's callers.
// When GcmNetworkManager starts it for a task, onRunTask runs right away (on the main thread, in onStartCommand) with
// the task's tag and extras; then the manager is told the result and the service stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            String tag = intent.getStringExtra(EXTRA_TAG);
            int result = onRunTask(new TaskParams(tag, intent.getBundleExtra(EXTRA_EXTRAS)));
            GcmNetworkManager.getInstance(this).finished(getClass().getName(), tag, result);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
