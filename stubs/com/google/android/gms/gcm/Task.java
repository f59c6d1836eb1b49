// Replacement for GCM Network Manager (play-services-gcm, not served here): works in this process; written from the
// app's callers.
package com.google.android.gms.gcm;

import android.os.Bundle;

/** A scheduled task: the GcmTaskService that runs it, its tag, extras and the network it needs. */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final Class<? extends GcmTaskService> service;
    private final String tag;
    private final Bundle extras;
    private final int requiredNetwork;

    Task(Class<? extends GcmTaskService> service, String tag, Bundle extras, int requiredNetwork) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
        this.requiredNetwork = requiredNetwork;
    }

    public String getServiceName() {
        return service.getName();
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    /** Milliseconds from scheduling until the task may run. */
    abstract long startDelayMillis();
}
