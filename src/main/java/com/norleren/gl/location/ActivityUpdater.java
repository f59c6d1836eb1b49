/*
 * Runnable that pushes the current user from the service's KGL instance into MainActivity;
 * GPSControl posts it when a fix arrives off the UI thread.
 */
package com.norleren.gl.location;

import com.norleren.gl.MainActivity;
import com.norleren.gl.session.ExtensionsKt;

public final class ActivityUpdater implements Runnable {
    @Override
    public final void run() {
        this.activity.updateUser(ExtensionsKt.getKglFromService(this.control).getUser());
    }

    public ActivityUpdater(MainActivity activity, GPSControl control) {
        this.activity = activity;
        this.control = control;
    }

    final MainActivity activity;
    final GPSControl control;

}
