/*
 * Abstract map facade that hides which map SDK is in use. Subclasses draw members, zones, routes,
 * history markers and pointers and move the camera. This class holds the UI callbacks that
 * subclass listeners call. Callers register callbacks through the setters, and subclasses read
 * them through the getters when an event arrives, so a callback set later still takes effect.
 */
package com.norleren.gl.maps;

import android.content.Context;
import android.graphics.Point;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import com.google.android.gms.maps.model.LatLng;
import com.norleren.gl.model.Geozone;
import com.norleren.gl.model.Member;

import java.util.List;

public abstract class MapController {
    /**
     * Callbacks are stored with wildcard types so callers can pass lambdas that accept broader
     * types. The getters at the end cast them back to exact types.
     */
    private Function0<Unit> cameraIdleCallback;
    private Function1<? super String, Unit> markerSelectCallback;
    private Function2<? super String, ? super LatLng, Unit> markerTapCallback;
    private Function0<Unit> mapClickCallback;
    private Function1<? super TimedLatLng, Unit> memberSelectCallback;

    /**
     * Applies a style code to the map and returns the drawable resource that represents that
     * style.
     */
    public abstract int applyMapStyle(Context ctx, int style);

    public abstract LatLng fromScreenPoint(Point point);

    public abstract MapProvider getProvider();

    public abstract Route addRoute(TimedLatLng start, TimedLatLng finish);

    public abstract TimedLatLng addHistoryMarker(LatLng position, long time);

    public abstract Pointer addPointer(LatLng position);

    public abstract MemberMarker addMember(Member member);

    public abstract ZoneFlag addZone(String key, Geozone zone);

    public abstract void setZoom(float zoom);

    public void setCameraIdleCallback(Function0<Unit> callback) {
        this.cameraIdleCallback = callback;
    }

    public void setMarkerSelectCallback(Function1<? super String, Unit> callback) {
        this.markerSelectCallback = callback;
    }

    public void setMarkerTapCallback(Function2<? super String, ? super LatLng, Unit> callback) {
        this.markerTapCallback = callback;
    }

    public abstract void moveCamera(LatLng center, float zoom);

    public abstract void zoomToFit(List<LatLng> latLngs);

    public Function0<Unit> getCameraIdleCallback() {
        return this.cameraIdleCallback;
    }

    public abstract void setMaxZoom(float maxZoom);

    public void setMapClickCallback(Function0<Unit> callback) {
        this.mapClickCallback = callback;
    }

    public void setMemberSelectCallback(Function1<? super TimedLatLng, Unit> callback) {
        this.memberSelectCallback = callback;
    }

    public abstract void panTo(LatLng value);

    public Function0<Unit> getMapClickCallback() {
        return this.mapClickCallback;
    }

    /**
     * Centres on a point at a fixed zoom of 15.439258 through the subclass's moveCamera. The
     * method is final, so every provider uses the same zoom.
     */
    public final void centerOn(LatLng center) {
        Intrinsics.checkParameterIsNotNull(center, "center");
        this.moveCamera(center, 15.439258F);
    }

    public abstract LatLng getCameraTarget();

    public abstract float getZoom();

    public abstract void adjustTilt();

    /**
     * The cast only narrows the declared parameter types. A callback that accepts supertypes of
     * String and LatLng can still be called with exactly those types.
     */
    public Function2<String, LatLng, Unit> getMarkerTapCallback() {
        return (Function2<String, LatLng, Unit>) this.markerTapCallback;
    }

    public Function1<String, Unit> getMarkerSelectCallback() {
        return (Function1<String, Unit>) this.markerSelectCallback;
    }

    public Function1<TimedLatLng, Unit> getMemberSelectCallback() {
        return (Function1<TimedLatLng, Unit>) this.memberSelectCallback;
    }
}
