// Replacement for GCM Network Manager (play-services-gcm, not served here): works in this process; written from the
// app's callers.
package com.google.android.gms.gcm;

import android.os.Bundle;

/** A task run once, within its execution window (seconds from scheduling). */
public class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder b) {
        super(b.service, b.tag, b.extras, b.requiredNetwork);
        windowStart = b.windowStart;
        windowEnd = b.windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    @Override
    long startDelayMillis() {
        // Runs at the window's start and ignores the required network; GCM may run it anywhere in
        // the window, once that network is up.
        return windowStart * 1000L;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            windowStart = windowStartDelaySeconds;
            windowEnd = windowEndDelaySeconds;
            return this;
        }

        /** Like GCM's, refuses a task without service, tag or a valid window. */
        public OneoffTask build() {
            if (service == null) throw new IllegalArgumentException("Must provide a GcmTaskService to run");
            if (tag == null || tag.length() > 100) throw new IllegalArgumentException("Must provide a tag of at most 100 characters");
            // Here a start equal to the end passes; GCM's builder refuses it.
            if (windowStart < 0 || windowEnd < windowStart) throw new IllegalArgumentException("Must provide a valid execution window");
            return new OneoffTask(this);
        }
    }
}
