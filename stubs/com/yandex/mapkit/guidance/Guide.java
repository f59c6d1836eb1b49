// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers (a type the first commit's com/yandex files name; nothing here calls into it).
package com.yandex.mapkit.guidance;

import com.yandex.mapkit.LocalizedValue;
import com.yandex.mapkit.driving.AnnotationLanguage;
import com.yandex.mapkit.driving.DrivingRoute;
import com.yandex.mapkit.driving.VehicleType;
import com.yandex.mapkit.geometry.PolylinePosition;
import com.yandex.mapkit.location.LocationManager;
import com.yandex.mapkit.road_events.EventType;

import java.util.List;

/** Route guidance: the members com/yandex/mapkit/guidance/internal/GuideBinding implements. */
public interface Guide {
    ClassifiedLocation getLocation();

    SpeedingPolicy getSpeedingPolicy();

    boolean isGpsSpoofed();

    DisplayedAnnotations getDisplayedAnnotations();

    void setFreeDrivingAnnotationsEnabled(boolean value);

    void setReroutingEnabled(boolean value);

    void setBackgroundModeEnabled(boolean value);

    void setVehicleType(VehicleType vehicleType);

    void setParkingRoutesEnabled(boolean value);

    void setParkingRoutesAnnotated(boolean value);

    void setAlternativesEnabled(boolean value);

    void setStreetsAnnotated(boolean value);

    void setTollAvoidanceEnabled(boolean value);

    List<DrivingRoute> getAlternatives();

    void setRoadEventsAnnotated(boolean value);

    void setRoadEventTypeAnnotated(EventType type, boolean value);

    List<LocalizedValue> getAlternativesTimeDifference();

    void setRoute(DrivingRoute route);

    DrivingRoute getRoute();

    LocalizedValue getSpeedLimit();

    boolean isSpeedLimitExceeded();

    double getSpeedingToleranceRatio();

    void setSpeedingToleranceRatio(double value);

    void setSpeedLimitExceededAnnotated(boolean value);

    void setFasterAlternativeEnabled(boolean value);

    FasterAlternative getFasterAlternative();

    void setLocationManager(LocationManager manager);

    DrivingRoute getParkingRoute();

    void setLocalizedSpeaker(LocalizedSpeaker speaker, AnnotationLanguage language);

    void setSpeakerLanguage(AnnotationLanguage language);

    ViewArea getViewArea();

    void setRouteActionsAnnotated(boolean value);

    PolylinePosition getRoutePosition();

    PolylinePosition getLastViaPosition();

    void setSnapToRoadsEnabled(boolean value);

    boolean isSnapToRoadsEnabled();

    String getRoadName();

    void suspend();

    void resume();

    void resetRoute();

    void subscribe(GuidanceListener listener);

    void unsubscribe(GuidanceListener listener);

    void resetSpeaker();

    void mute();

    void unmute();
}
