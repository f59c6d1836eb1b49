// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit.internal;

/** Told when this process becomes or stops being MapKit's master. */
public interface ElectionResultListener {
    void onObtainMasterStatus();

    void onLoseMasterStatus();
}
