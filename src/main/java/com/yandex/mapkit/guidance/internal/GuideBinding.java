/*
 * Implements Guide as a thin Java face over a native guidance object. Every getter, setter and
 * control call is declared native and has no Java body: route, alternatives, speed limits,
 * annotations, speaker, suspend and resume. The Java logic is limited to three things: storing the
 * native handle at construction, and two Subscription adapters. The adapters turn a Java
 * GuidanceListener or LocalizedSpeaker into a native listener object through static native
 * factories. Listener registration itself, via subscribe and unsubscribe, is also done in native
 * code.
 */
package com.yandex.mapkit.guidance.internal;

import com.yandex.mapkit.LocalizedValue;
import com.yandex.mapkit.driving.AnnotationLanguage;
import com.yandex.mapkit.driving.DrivingRoute;
import com.yandex.mapkit.driving.VehicleType;
import com.yandex.mapkit.geometry.PolylinePosition;
import com.yandex.mapkit.guidance.ClassifiedLocation;
import com.yandex.mapkit.guidance.DisplayedAnnotations;
import com.yandex.mapkit.guidance.FasterAlternative;
import com.yandex.mapkit.guidance.GuidanceListener;
import com.yandex.mapkit.guidance.Guide;
import com.yandex.mapkit.guidance.LocalizedSpeaker;
import com.yandex.mapkit.guidance.SpeedingPolicy;
import com.yandex.mapkit.guidance.ViewArea;
import com.yandex.mapkit.location.LocationManager;
import com.yandex.mapkit.road_events.EventType;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.subscription.Subscription;

import java.util.List;

public class GuideBinding implements Guide {

    /**
     * Protected, so only this package or a subclass can build one directly. The handle given here
     * is kept unchanged for the object's whole life.
     */
    protected GuideBinding(NativeObject nativeObject) {
        this.nativeObject = nativeObject;
    }

    /**
     * Final and assigned only in the constructor, so one binding stays tied to one native handle.
     */
    private final NativeObject nativeObject;

    /**
     * From here to the listener adapters, no member has a Java body. How each one treats null or
     * unusual arguments is decided by its native implementation, not by anything in this class.
     */
    @Override
    public native ClassifiedLocation getLocation();

    @Override
    public native SpeedingPolicy getSpeedingPolicy();

    @Override
    public native boolean isGpsSpoofed();

    @Override
    public native DisplayedAnnotations getDisplayedAnnotations();

    @Override
    public native void setFreeDrivingAnnotationsEnabled(boolean value);

    @Override
    public native void setReroutingEnabled(boolean value);

    @Override
    public native void setBackgroundModeEnabled(boolean value);

    @Override
    public native void setVehicleType(VehicleType vehicleType);

    @Override
    public native void setParkingRoutesEnabled(boolean value);

    @Override
    public native void setParkingRoutesAnnotated(boolean value);

    @Override
    public native void setAlternativesEnabled(boolean value);

    @Override
    public native void setStreetsAnnotated(boolean value);

    @Override
    public native void setTollAvoidanceEnabled(boolean value);

    @Override
    public native List<DrivingRoute> getAlternatives();

    @Override
    public native void setRoadEventsAnnotated(boolean value);

    @Override
    public native void setRoadEventTypeAnnotated(EventType type, boolean value);

    @Override
    public native List<LocalizedValue> getAlternativesTimeDifference();

    @Override
    public native void setRoute(DrivingRoute route);

    @Override
    public native DrivingRoute getRoute();

    @Override
    public native LocalizedValue getSpeedLimit();

    @Override
    public native boolean isSpeedLimitExceeded();

    @Override
    public native double getSpeedingToleranceRatio();

    /**
     * The ratio goes to native code as given, and Java applies no range check to it.
     */
    @Override
    public native void setSpeedingToleranceRatio(double value);

    @Override
    public native void setSpeedLimitExceededAnnotated(boolean value);

    @Override
    public native void setFasterAlternativeEnabled(boolean value);

    @Override
    public native FasterAlternative getFasterAlternative();

    @Override
    public native void setLocationManager(LocationManager manager);

    @Override
    public native DrivingRoute getParkingRoute();

    /**
     * The speaker object goes to native code as is, with no Java-side wrapping before the call.
     */
    @Override
    public native void setLocalizedSpeaker(LocalizedSpeaker speaker, AnnotationLanguage language);

    @Override
    public native void setSpeakerLanguage(AnnotationLanguage language);

    @Override
    public native ViewArea getViewArea();

    @Override
    public native void setRouteActionsAnnotated(boolean value);

    @Override
    public native PolylinePosition getRoutePosition();

    @Override
    public native PolylinePosition getLastViaPosition();

    @Override
    public native void setSnapToRoadsEnabled(boolean value);

    @Override
    public native boolean isSnapToRoadsEnabled();

    @Override
    public native String getRoadName();

    @Override
    public native void suspend();

    @Override
    public native void resume();

    @Override
    public native void resetRoute();

    /**
     * Subscription adapter for GuidanceListener. When asked for a native listener, it forwards the
     * Java object to the static native factory and returns the NativeObject that factory builds.
     * Being an instance field, each binding has its own adapter.
     */
    private Subscription<GuidanceListener> guidanceListenerSubscription = new Subscription<GuidanceListener>() {
        @Override
        public NativeObject createNativeListener(GuidanceListener arg) {
            return createGuidanceListener(arg);
        }
    };

    /**
     * Static because it needs no binding state. It only receives the Java listener to wrap.
     */
    private static native NativeObject createGuidanceListener(GuidanceListener arg);

    /**
     * Registration runs natively, and this class keeps no Java list of listeners.
     */
    @Override
    public native void subscribe(GuidanceListener listener);

    @Override
    public native void unsubscribe(GuidanceListener listener);

    /**
     * Same adapter pattern as for guidance listeners, here for LocalizedSpeaker objects and their
     * own static native factory.
     */
    private Subscription<LocalizedSpeaker> localizedSpeakerSubscription = new Subscription<LocalizedSpeaker>() {
        @Override
        public NativeObject createNativeListener(LocalizedSpeaker arg) {
            return createLocalizedSpeaker(arg);
        }
    };

    private static native NativeObject createLocalizedSpeaker(LocalizedSpeaker arg);

    /**
     * This class stores no mute or speaker flag, so calls to resetSpeaker, mute and unmute change
     * no Java state.
     */
    @Override
    public native void resetSpeaker();

    @Override
    public native void mute();

    @Override
    public native void unmute();
}
