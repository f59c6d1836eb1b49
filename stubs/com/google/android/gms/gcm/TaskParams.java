// Replacement for GCM Network Manager (play-services-gcm, not served here): works in this process; written from the
// app's callers.
package com.google.android.gms.gcm;

import android.os.Bundle;

/** What GcmTaskService.onRunTask gets: the task's tag and extras. */
public class TaskParams {
    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
