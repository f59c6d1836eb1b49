package com.norleren.gl.maps;

import android.content.Context;
import android.graphics.Point;

import c.d.a.a_2;
import c.d.a.b_2;
import c.d.a.c_2;
import c.d.b.j;
import c.q;
import com.google.android.gms.maps.model.LatLng;
import com.norleren.gl.model.Geozone;
import com.norleren.gl.model.Member;

import java.util.List;

/**
 * Map API that does not depend on the provider. The callbacks are stored here; the Google subclass
 * overrides the camera-idle and map-click accessors so it can also attach map listeners.
 */
public abstract class MapController {
    private a_2<q> cameraIdleCallback;
    private b_2<? super String, q> markerSelectCallback;
    private c_2<? super String, ? super LatLng, q> markerTapCallback;
    private a_2<q> mapClickCallback;
    private b_2<? super TimedLatLng, q> memberSelectCallback;

    public abstract int applyMapStyle(Context ctx, int style);

    public abstract LatLng fromScreenPoint(Point point);

    public abstract MapProvider getProvider();

    public abstract Route addRoute(TimedLatLng start, TimedLatLng finish);

    public abstract TimedLatLng addHistoryMarker(LatLng position, long time);

    public abstract Pointer addPointer(LatLng position);

    public abstract MemberMarker addMember(Member member);

    public abstract ZoneFlag addZone(String key, Geozone zone);

    public abstract void setZoom(float zoom);

    /**
     * The base setter only stores the callback and attaches nothing to a map.
     */
    public void setCameraIdleCallback(a_2<q> callback) {
        this.cameraIdleCallback = callback;
    }

    public void setMarkerSelectCallback(b_2<? super String, q> callback) {
        this.markerSelectCallback = callback;
    }

    public void setMarkerTapCallback(c_2<? super String, ? super LatLng, q> callback) {
        this.markerTapCallback = callback;
    }

    public abstract void moveCamera(LatLng center, float zoom);

    public abstract void zoomToFit(List<LatLng> latLngs);

    public a_2<q> getCameraIdleCallback() {
        return this.cameraIdleCallback;
    }

    public abstract void setMinZoom(float minZoom);

    public void setMapClickCallback(a_2<q> callback) {
        this.mapClickCallback = callback;
    }

    public void setMemberSelectCallback(b_2<? super TimedLatLng, q> callback) {
        this.memberSelectCallback = callback;
    }

    public abstract void panTo(LatLng value);

    public a_2<q> getMapClickCallback() {
        return this.mapClickCallback;
    }

    public final void centerOn(LatLng center) {
        j.b(center, "center");
        // The fixed zoom used whenever the camera centres on a point.
        this.moveCamera(center, 15.439258F);
    }

    public abstract LatLng getCameraTarget();

    public abstract float getZoom();

    public abstract void adjustTilt();

    /**
     * These unchecked casts narrow the stored wildcard types to the exact signatures that callers
     * invoke.
     */
    public c_2<String, LatLng, q> getMarkerTapCallback() {
        return (c_2<String, LatLng, q>) this.markerTapCallback;
    }

    public b_2<String, q> getMarkerSelectCallback() {
        return (b_2<String, q>) this.markerSelectCallback;
    }

    public b_2<TimedLatLng, q> getMemberSelectCallback() {
        return (b_2<TimedLatLng, q>) this.memberSelectCallback;
    }
}
