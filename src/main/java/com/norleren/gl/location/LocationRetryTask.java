/*
 * Timer task that retries an unforced location-update request with the stored context; GPSControl
 * schedules it 500 ms after an IllegalStateException.
 */
package com.norleren.gl.location;

import android.content.Context;

import java.util.TimerTask;

public final class LocationRetryTask extends TimerTask {
    @Override
    public void run() {
        GPSControl.LocationRequester.requestLocationUpdates(GPSControl.requester, this.context, false, 2, null);
    }

    public LocationRetryTask(Context context) {
        this.context = context;
    }

    final Context context;

}
