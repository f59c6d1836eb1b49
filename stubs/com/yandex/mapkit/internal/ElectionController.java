// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit.internal;

/** The election of the process that runs MapKit (com/yandex/mapkit/internal/NativeElectionController implements it). */
public interface ElectionController {
    void disable();

    void enable();

    void setElectionResultListener(ElectionResultListener listener);
}
