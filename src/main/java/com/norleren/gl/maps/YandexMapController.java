/*
 * Drives a Yandex MapKit map behind the app's MapController interface. It draws routes, history
 * points, pointers, members and geozone flags as map objects, and moves the camera with short
 * linear animations. Positions enter as LatLng and are turned into map points through GeoUtils.
 * Map objects carry a key in their user data: a String for members and zones, or a Long time for
 * history points. The tap and drag listeners read that key before calling the callbacks inherited
 * from MapController. The constructor binds the map view, registers this object as camera and
 * input listener, and builds the listeners that the add methods attach.
 */
package com.norleren.gl.maps;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.norleren.gl.MainActivity;
import com.norleren.gl.backend.MemberPhoto;
import com.norleren.gl.backend.UserData;
import com.norleren.gl.model.Geozone;
import com.norleren.gl.model.Member;
import com.norleren.gl.session.ExtensionsKt;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.logo.Alignment;
import com.yandex.mapkit.logo.HorizontalAlignment;
import com.yandex.mapkit.logo.VerticalAlignment;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateSource;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectDragListener;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.VisibleRegion;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import gl.kid.alert.R;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class YandexMapController extends MapController implements
        CameraListener, InputListener {

    private final MapProvider provider = MapProvider.YANDEX;

    private final MapView mapView;
    private final Map map;

    /**
     * Attached to zone flags only when editing is allowed. A drag start reports the zone key as
     * the selected marker.
     */
    private final MapObjectDragListener dragListener;

    /**
     * Distance in pixels of the flag anchor from the flag bitmap's left edge, converted from 56 dp
     * for the screen density.
     */
    private final float pinOffset;

    /**
     * Taken from the user's role at construction. When true, zone flags are neither draggable nor
     * given the drag listener.
     */
    private boolean readOnly;

    private final MapObjectTapListener memberTapListener;

    private final MapObjectTapListener historyTapListener;

    /**
     * Selections 0 and 2 give the day map and theme 0, and any other value gives night mode and
     * theme 1. The returned drawable is the icon for the chosen mode, so selection 1 returns the
     * moon.
     */
    @Override
    public int applyMapStyle(@NotNull Context ctx, int selection) {
        int icon;
        switch (selection) {
            case 0:
            case 2:
                map.setNightModeEnabled(false);
                UserData.INSTANCE.setTheme(0);
                icon = R.drawable.ic_sun;
                break;
            default:
                UserData.INSTANCE.setTheme(1);
                map.setNightModeEnabled(true);
                icon = R.drawable.ic_moon;
        }

        return icon;
    }

    @NotNull
    @Override
    public LatLng fromScreenPoint(@NotNull android.graphics.Point point) {
        // Maps a screen pixel to coordinates by linear interpolation between the visible region's
        // top-left and bottom-right corners.
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        VisibleRegion region = map.getVisibleRegion();
        double lngSpan = region.getBottomRight().getLongitude() - region.getTopLeft().getLongitude();
        double latSpan = region.getBottomRight().getLatitude() - region.getTopLeft().getLatitude();
        // For example, with a width of 1000 px, a top-left longitude of 30.0 and a bottom-right
        // longitude of 30.1, x = 250 gives 30.0 + 250 × 0.1 / 1000 = 30.025. Latitude works the
        // same way with the height, and its span is negative on a north-up map.
        double lng = point.x * lngSpan / width + region.getTopLeft().getLongitude();
        double lat = latSpan * point.y / height + region.getTopLeft().getLatitude();
        return new LatLng(lat, lng);
    }

    @NotNull
    @Override
    public MapProvider getProvider() {
        return provider;
    }

    @NotNull
    @Override
    public Route addRoute(@NotNull TimedLatLng start, @NotNull TimedLatLng finish) {
        // Draws a straight two-point polyline from start to finish, 2 px wide.
        PolylineMapObject line = map.getMapObjects().addPolyline(
                new Polyline(Arrays.asList(GeoUtils.toPoint(start.getPosition()), GeoUtils.toPoint(finish.getPosition()))));
        line.setStrokeColor(org.jetbrains.anko.ColorsKt.getOpaque(51104));
        line.setStrokeWidth(2f);
        // Route.dashPolicy decides whether the segment is dashed, with dashes and gaps of 30 units
        // each.
        if (Route.dashPolicy.needsDash(start, finish)) {
            line.setDashLength(30);
            line.setGapLength(30);
        }
        return new PolylineRoute(line);
    }

    @NotNull
    @Override
    public TimedLatLng addHistoryMarker(@NotNull LatLng position, long time) {
        // The flat style keeps the history marker lying on the map surface as the map tilts and
        // rotates.
        PlacemarkMapObject point = map.getMapObjects().addPlacemark(GeoUtils.toPoint(position),
                ImageProvider.fromResource(mapView.getContext(), R.drawable.history_marker),
                new IconStyle().setFlat(true));
        // The time is stored as Long user data. Taps go through historyTapListener, which passes the
        // whole placemark to the member-select callback.
        point.setUserData(Long.valueOf(time));
        point.addTapListener(historyTapListener);
        return new YandexPlacemark(point);
    }

    @NotNull
    @Override
    public Pointer addPointer(@NotNull LatLng position) {
        // Anchor (0.5, 1.0) puts the bottom-centre of the pointer image on the position.
        PlacemarkMapObject pointer = map.getMapObjects().addPlacemark(GeoUtils.toPoint(position),
                ImageProvider.fromResource(mapView.getContext(), R.drawable.history_pointer),
                new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
        return new PointerMarker(pointer);
    }

    @NotNull
    @Override
    public MemberMarker addMember(@NotNull Member member) {
        // Adds a placemark at the member's coordinates with the member id as user data, plus an
        // accuracy circle of radius getAcc. The placemark first shows the pointer drawable, and
        // the member photo replaces it when MemberPhoto delivers a bitmap through IconCallback.
        String key = member.getId();
        // A member without an id throws here, before anything is added to the map.
        if (key == null) Intrinsics.throwNpe();
        Log.wtf("Adding member", key);
        double lat = member.getLat();
        double lng = member.getLng();
        Point point = GeoUtils.toPoint(new LatLng(lat, lng));
        PlacemarkMapObject marker = map.getMapObjects().addPlacemark(point);
        marker.setUserData(member.getId());
        marker.addTapListener(memberTapListener);
        CircleMapObject circle = map.getMapObjects().addCircle(
                new Circle(point, member.getAcc()),
                org.jetbrains.anko.ColorsKt.getOpaque(1938386), 2f, 0);
        marker.setIcon(ImageProvider.fromResource(mapView.getContext(), R.drawable.history_pointer));
        YandexMemberMarker memberMarker = new YandexMemberMarker(marker, circle);
        String memberId = member.getId();
        if (memberId == null) Intrinsics.throwNpe();
        // Loads the member's photo with default options and uses it as the marker icon
        new MemberPhoto(memberId, mapView.getContext()).loadMarker(false,
                new IconCallback(memberMarker));
        memberMarker.setAlpha(1f);
        // A member whose accuracy is exactly 0 is still added, but both its marker and its circle
        // are hidden.
        if (member.getAcc() == 0f) {
            memberMarker.setVisible(false);
        }
        return memberMarker;
    }

    @NotNull
    @Override
    public ZoneFlag addZone(@NotNull String key, @NotNull Geozone zone) {
        // Adds a zone as a flag placemark at the zone centre, keyed by key, plus a circle of the
        // zone radius. The pair is returned as one MapFlagCircle.
        PlacemarkMapObject point = map.getMapObjects().addPlacemark(GeoUtils.toPoint(zone.getCenter()));
        point.setUserData(key);
        point.setDraggable(!this.readOnly);
        if (!this.readOnly) point.setDragListener(dragListener);
        // The flag image is rendered from the zone name and then rotated by a fixed angle before
        // it is used as the icon.
        Bitmap flagImage = ExtensionsKt.rotateBitmap(ZoneFlag.bitmaps.renderFlag(zone.getName()), -23.74f);
        point.setIcon(ImageProvider.fromBitmap(flagImage));
        // The anchor x is pinOffset as a fraction of the rotated bitmap's width, so the offset
        // stays in pixels whatever the name length. For example, a pinOffset of 112 px on a 280 px
        // image gives 0.4. The y fraction of 0.9 sits near the bottom of the image.
        IconStyle style = new IconStyle().setAnchor(new PointF(pinOffset / flagImage.getWidth(), 0.9f));
        point.setIconStyle(style);
        CircleMapObject circle = map.getMapObjects().addCircle(
                new Circle(GeoUtils.toPoint(zone.getCenter()), (float) zone.getRadius()),
                0,
                0f,
                1159566290);
        return new MapFlagCircle(point, circle);
    }

    @Override
    public void setZoom(float value) {
        // Keeps the target, azimuth and tilt and changes only the zoom, over a 0.3 s linear
        // animation. moveCamera, panTo and adjustTilt follow the same pattern for their own
        // fields.
        CameraPosition cp = map.getCameraPosition();
        map.move(new CameraPosition(cp.getTarget(), value,
                cp.getAzimuth(), cp.getTilt()), new Animation(Animation.Type.LINEAR, 0.30F), null);
    }

    @Override
    public void moveCamera(@NotNull LatLng center, float newZoom) {
        CameraPosition cp = map.getCameraPosition();
        map.move(new CameraPosition(GeoUtils.toPoint(center), newZoom,
                cp.getAzimuth(), cp.getTilt()), new Animation(Animation.Type.LINEAR, 0.3F), null);
    }

    @Override
    public void zoomToFit(@NotNull List<LatLng> latLngs) {
        // An empty list leaves the camera alone. One point pans there at the current zoom, and two
        // or more move the camera to the bounding box of all points.
        if (!latLngs.isEmpty()) {
            if (latLngs.size() == 1) {
                panTo(CollectionsKt.first(latLngs));
            } else {
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                for (LatLng ll : latLngs) {
                    bounds = bounds.include(ll);
                    Intrinsics.checkExpressionValueIsNotNull(bounds, "bounds.include(ll)");
                }

                LatLngBounds latLngBounds = bounds.build();
                Point southwest = GeoUtils.toPoint(latLngBounds.southwest);
                Point northeast = GeoUtils.toPoint(latLngBounds.northeast);
                BoundingBox box = new BoundingBox(southwest, northeast);
                // map.cameraPosition(box) computes the camera position that fits the box in the
                // view. The southwest and northeast corners of the bounds become the box corners.
                map.move(map.cameraPosition(box), new Animation(Animation.Type.LINEAR, 0.3f), null);
            }
        }
    }

    @Override
    public void setMaxZoom(float maxZoom) {

    }

    @Override
    public void panTo(@NotNull LatLng value) {
        CameraPosition cp = map.getCameraPosition();
        map.move(new CameraPosition(GeoUtils.toPoint(value),
                cp.getZoom(),
                cp.getAzimuth(),
                cp.getTilt()), new Animation(Animation.Type.LINEAR, 0.3F), null);
    }

    @NotNull
    @Override
    public LatLng getCameraTarget() {
        CameraPosition cp = map.getCameraPosition();
        return GeoUtils.toLatLng(cp.getTarget());
    }

    @Override
    public float getZoom() {
        return map.getCameraPosition().getZoom();
    }

    @Override
    public void adjustTilt() {
        CameraPosition cp = map.getCameraPosition();
        // Toggles between flat and tilted: a tilt of 0 becomes 45, and any other tilt, such as 30,
        // returns to 0.
        float newTilt = cp.getTilt() == 0f ? 45.0f : 0f;
        map.move(new CameraPosition(cp.getTarget(), cp.getZoom(), cp.getAzimuth(), newTilt), new Animation(Animation.Type.LINEAR, 0.30F), null);
    }

    public final MapView getMapView() {
        return mapView;
    }

    public YandexMapController(@NotNull MainActivity ma) {
        super();
        // getRole yields a boolean that is used directly as the read-only flag.
        boolean readOnly = ExtensionsKt.getKglFromActivity(ma).getUser().getRole();
        Context ctx = ma;
        this.readOnly = readOnly;
        // MapKit is initialized before the map view is looked up and its Map is read.
        MapKitFactory.initialize(ctx);
        View view = ma.findViewById(R.id.yandex_map);
        Intrinsics.checkExpressionValueIsNotNull(view, "ma.findViewById(R.id.yandex_map)");
        mapView = ((MapView) view);
        Map yandexMap = mapView.getMap();
        Intrinsics.checkExpressionValueIsNotNull(yandexMap, "mapView.map");
        map = yandexMap;
        map.addCameraListener(this);
        map.addInputListener(this);
        map.setFastTapEnabled(true);
        map.setRotateGesturesEnabled(true);
        map.setScrollGesturesEnabled(true);
        map.setTiltGesturesEnabled(true);
        map.setZoomGesturesEnabled(true);
        map.getLogo().setAlignment(new Alignment(HorizontalAlignment.LEFT, VerticalAlignment.TOP));
        // Forwards activity start and stop to MapKit and the map view, so rendering follows the
        // activity lifecycle.
        ma.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public final void onStart() {
                MapKitFactory.getInstance().onStart();
                YandexMapController.this.getMapView().onStart();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public final void onStop() {
                MapKitFactory.getInstance().onStop();
                YandexMapController.this.getMapView().onStop();
            }
        });
        dragListener = new MapObjectDragListener() {
            @Override
            public void onMapObjectDragStart(@NotNull MapObject obj) {
                Intrinsics.checkParameterIsNotNull(obj, "obj");
                // The drag serves only as a selection signal. The callback receives the zone key,
                // or null when the user data is not a String.
                Function1<String, Unit> callback = YandexMapController.this.getMarkerSelectCallback();
                Object data = obj.getUserData();
                String name = null;
                if (data instanceof String) name = (String) data;
                if (callback != null) callback.invoke(name);
            }

            @Override
            public void onMapObjectDrag(@NotNull MapObject mapObject, @NotNull Point point) {

            }

            @Override
            public void onMapObjectDragEnd(@NotNull MapObject mapObject) {

            }
        };
        pinOffset = org.jetbrains.anko.DimensionsKt.dip(ma, 56);
        memberTapListener = new MapObjectTapListener() {
            @Override
            public final boolean onMapObjectTap(@NotNull MapObject obj, @NotNull Point point) {
                // A tap on a String-keyed member placemark reports the key and the tap location,
                // and returns true to mark the tap handled. Other objects return false.
                Intrinsics.checkExpressionValueIsNotNull(obj, "obj");
                String key = null;
                Object data = obj.getUserData();
                if (data instanceof String) key = (String) data;
                boolean result = false;
                if (key != null) {
                    Function2<String, LatLng, Unit> cb = getMarkerTapCallback();
                    if (cb != null) cb.invoke(key, GeoUtils.toLatLng(point));
                    result = true;
                }
                return result;
            }
        };
        historyTapListener = new MapObjectTapListener() {
            @Override
            public final boolean onMapObjectTap(@NotNull MapObject mapObj, @NotNull Point point) {
                 boolean result = false;
                 // Only placemarks are handled; anything else returns false, so the tap is not
                 // marked handled.
                 if (mapObj instanceof PlacemarkMapObject) {
                    Function1<TimedLatLng, Unit> cb = getMemberSelectCallback();
                    if (cb != null) cb.invoke(new YandexPlacemark((PlacemarkMapObject) mapObj));
                    result = true;
                }
                 return result;
            }
        };
    }

    @Override
    public void onCameraPositionChanged(@NotNull Map map, @NotNull CameraPosition cameraPosition, @NotNull CameraUpdateSource cameraUpdateSource, boolean finished) {
        // Intermediate camera updates are ignored, and the idle callback runs once a movement
        // reports that it has finished.
        if (finished) {
            Function0<Unit> callback = getCameraIdleCallback();
            if (callback != null) callback.invoke();
        }
    }

    @Override
    public void onMapLongTap(@NotNull Map map, @NotNull Point point) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(point, "point");
        // A long press centres the map on the pressed point and then clears any selection by
        // passing null.
        panTo(GeoUtils.toLatLng(point));
        Function1<String, Unit> callback = getMarkerSelectCallback();
        if (callback != null) callback.invoke(null);
    }

    @Override
    public void onMapTap(@NotNull Map map, @NotNull Point point) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(point, "point");
        // A plain map tap only notifies the map-click callback and does not move the camera.
        Function0<Unit> callback = getMapClickCallback();
        if (callback != null) callback.invoke();
    }
}
