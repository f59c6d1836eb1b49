// Replacement for GCM Network Manager (play-services-gcm, not served here): works in this process; written from the
// app's callers.
// schedule() posts the task on the main thread's Handler for the start of its window (under Robolectric the looper
// clock drives it), then starts its GcmTaskService with ACTION_TASK_READY, the tag and the extras; the service runs
// onRunTask (see GcmTaskService). A task whose run answers RESULT_RESCHEDULE runs again 30 s later. The service must
// be declared in the manifest.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;
    private static final long RETRY_MILLIS = 30000L;
    private static GcmNetworkManager instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Task> pending = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        // One per application (a test host makes a new application for each test).
        if (instance == null || instance.context != context.getApplicationContext()) instance = new GcmNetworkManager(context);
        return instance;
    }

    public void schedule(Task task) {
        post(task, task.startDelayMillis());
    }

    private void post(final Task task, long delayMillis) {
        pending.put(key(task.getServiceName(), task.getTag()), task);
        main.postDelayed(() -> context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(context, task.getServiceName())
                .putExtra(GcmTaskService.EXTRA_TAG, task.getTag())
                .putExtra(GcmTaskService.EXTRA_EXTRAS, task.getExtras())), delayMillis);
    }

    /** Called by GcmTaskService when a run is over. */
    void finished(String serviceName, String tag, int result) {
        Task task = pending.remove(key(serviceName, tag));
        if (task != null && result == RESULT_RESCHEDULE) post(task, RETRY_MILLIS);
    }

    private static String key(String serviceName, String tag) {
        return serviceName + "/" + tag;
    }
}
