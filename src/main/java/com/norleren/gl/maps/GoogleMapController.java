/*
 * Implements MapController on one Google Maps GoogleMap. The constructor installs long-click, drag
 * and marker-click listeners that route events to the base class callbacks. The add methods create
 * markers, circles and polylines and return wrapper objects that own them. Marker snippets carry
 * the routing key: "hp" marks history points, other snippets go to the tap callback, and snippets
 * starting with '-' get drag handling. Camera methods move the map directly, while the camera-idle
 * and map-click callbacks are stored here and wired to the map when set.
 */
package com.norleren.gl.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.norleren.gl.KGL;
import com.norleren.gl.backend.UserData;
import com.norleren.gl.backend.MemberPhoto;
import com.norleren.gl.model.Geozone;
import com.norleren.gl.model.Member;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import java.util.Iterator;
import java.util.List;

public final class GoogleMapController extends MapController {
    private final GoogleMap map;
    private final MapProvider provider;
    /**
     * These shadow the base class fields of the same name. The overridden setters and getters
     * below use these copies, so the base class copies stay unset.
     */
    private Function0<Unit> cameraIdleCallback;
    private Function0<Unit> mapClickCallback;

    public GoogleMapController(GoogleMap map) {
        super();
        Intrinsics.checkParameterIsNotNull(map, "map");
        this.map = map;
        provider = MapProvider.GOOGLE;
        // A 64dp bottom padding moves the map's visible centre up, so panTo, moveCamera and
        // zoomToFit place their targets inside the unpadded area.
        this.map.setPadding(0, 0, 0, com.droid.extensions.views.ViewsKt.dpToPx(64));
        this.map.setOnMapLongClickListener((GoogleMap.OnMapLongClickListener) (new GoogleMap.OnMapLongClickListener() {
            @Override
            public final void onMapLongClick(LatLng it) {
                // A long press centres the camera on the pressed point at the current zoom, then
                // calls the marker-select callback with null.
                GoogleMapController controller = GoogleMapController.this;
                Intrinsics.checkExpressionValueIsNotNull(it, "it");
                controller.panTo(it);
                Function1<String, Unit> callback = GoogleMapController.this.getMarkerSelectCallback();
                if (callback != null) {
                    callback.invoke(null);
                }
            }
        }));
        this.map.setOnMarkerDragListener((new GoogleMap.OnMarkerDragListener() {
            // Position recorded at drag start. onMarkerDragEnd puts the marker back here, so a
            // drag never leaves a '-' marker at a new place.
            public LatLng initialPosition;

            @Override
            public void onMarkerDragStart(Marker marker) {
                Intrinsics.checkParameterIsNotNull(marker, "marker");
                // Only markers whose snippet starts with '-' are handled here. The snippet must be
                // non-empty because its first character is read without a check. The snippet is
                // passed to the marker-select callback, so starting a drag also selects that
                // marker.
                if (marker.getSnippet().charAt(0) == '-') {
                    LatLng it = marker.getPosition();
                    Intrinsics.checkExpressionValueIsNotNull(it, "marker.position");
                    initialPosition = it;
                    Function1<String, Unit> callback = GoogleMapController.this.getMarkerSelectCallback();
                    if (callback != null) {
                        callback.invoke(marker.getSnippet());
                    }
                }
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                // empty
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                Intrinsics.checkParameterIsNotNull(marker, "marker");
                // Drag start ran the same test, so initialPosition holds this marker's starting
                // point here. The marker is snapped back to that point wherever it was dropped.
                if (marker.getSnippet().charAt(0) == '-') {
                    LatLng position = initialPosition;
                    if (position == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialPosition");
                    }
                    marker.setPosition(position);
                }
            }
        }));
        UiSettings uiSettings = this.map.getUiSettings();
        Intrinsics.checkExpressionValueIsNotNull(uiSettings, "map.uiSettings");
        // Turns off the map toolbar that Google Maps otherwise shows after a marker tap.
        uiSettings.setMapToolbarEnabled(false);
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public final boolean onMarkerClick(Marker marker) {
                // Markers without a snippet, such as the pointer from addPointer, are ignored. A
                // snippet of "hp", as set by addHistoryMarker, sends a GoogleMarker wrapper to the
                // member-select callback. Any other snippet, such as a member id or zone key, goes
                // to the tap callback together with the marker position.
                if ((marker != null ? marker.getSnippet() : null) != null)
                    if (Intrinsics.areEqual(marker.getSnippet(), "hp")) {
                        Function1<TimedLatLng, Unit> callback = GoogleMapController.this.getMemberSelectCallback();
                        if (callback != null) {
                            callback.invoke(new GoogleMarker(marker));
                        }
                    } else {
                        Function2<String, LatLng, Unit> callback = GoogleMapController.this.getMarkerTapCallback();
                        if (callback != null) {
                            String snippet = marker.getSnippet();
                            Intrinsics.checkExpressionValueIsNotNull(snippet, "marker.snippet");
                            LatLng it = marker.getPosition();
                            Intrinsics.checkExpressionValueIsNotNull(it, "marker.position");
                            callback.invoke(snippet, it);
                        }
                    }
                // Returning true consumes the tap, so the map's default reaction (centring on the
                // marker and opening its info window) does not happen.
                return true;
            }
        });
    }

    @Override
    public int applyMapStyle(Context ctx, int style) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        int iconRes;
        switch (style) {
            case 0:
                this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(ctx, R.raw.map_style_day));
                iconRes = R.drawable.ic_sun;
                break;
            case 1:
                this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(ctx, R.raw.map_style_night));
                iconRes = R.drawable.ic_moon;
                break;
            case 2:
                // Only the map type changes here. The previously loaded style options are left as
                // they were.
                this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                iconRes = R.drawable.ic_planet_earth;
                break;
            default:
                iconRes = R.drawable.ic_sun;
        }
        return iconRes;
    }

    @Override
    public LatLng fromScreenPoint(Point point) {
        Intrinsics.checkParameterIsNotNull(point, "point");
        LatLng latLng = this.map.getProjection().fromScreenLocation(point);
        if (latLng == null) {
            Intrinsics.throwNpe();
        }
        return latLng;
    }

    @Override
    public MapProvider getProvider() {
        return provider;
    }

    @Override
    public Route addRoute(TimedLatLng start, TimedLatLng finish) {
        Intrinsics.checkParameterIsNotNull(start, "start");
        Intrinsics.checkParameterIsNotNull(finish, "finish");
        Polyline line = this.map.addPolyline((new PolylineOptions()).add(start.getPosition(), finish.getPosition()).color(org.jetbrains.anko.ColorsKt.getOpaque(51104)).width(com.droid.extensions.views.ViewsKt.dpToPx(3))
                .pattern(Route.dashPolicy.needsDash(start, finish) ? kotlin.collections.CollectionsKt.listOf(new PatternItem[]{new Dash(30.0F), new Gap(30.0F)}) : null));
        Intrinsics.checkExpressionValueIsNotNull(line, "line");
        return new PolylineWrapper(line);
    }

    @Override
    public TimedLatLng addHistoryMarker(LatLng position, long time) {
        Intrinsics.checkParameterIsNotNull(position, "position");
        Marker point = this.map.addMarker((new MarkerOptions()).icon(BitmapDescriptorFactory.fromResource(R.drawable.history_marker)).position(position)
                .flat(true).snippet("hp").anchor(0.5F, 0.5F));
        Intrinsics.checkExpressionValueIsNotNull(point, "point");
        point.setTag(Long.valueOf(time));
        return new GoogleMarker(point);
    }

    @Override
    public Pointer addPointer(LatLng position) {
        Intrinsics.checkParameterIsNotNull(position, "position");
        Marker pointer = this.map.addMarker((new MarkerOptions()).icon(BitmapDescriptorFactory.fromResource(R.drawable.history_pointer)).position(position));
        Intrinsics.checkExpressionValueIsNotNull(pointer, "pointer");
        return new PointerWrapper(pointer);
    }

    @Override
    public MemberMarker addMember(Member member) {
        Intrinsics.checkParameterIsNotNull(member, "member");
        Location location = member.getLocation();
        LatLng position;
        // Falls back to (0,0) when the member has no location or the conversion yields null.
        if (location == null || (position = ExtensionsKt.toLatLng(location)) == null) {
            position = new LatLng(0.0D, 0.0D);
        }

        boolean hasLocation;
        if (member.getLocation() != null) {
            Location current = member.getLocation();
            if (current == null) {
                Intrinsics.throwNpe();
            }
            // A location whose latitude is exactly 0 is treated like a missing one, so its marker
            // and circle start hidden.
            hasLocation = current.getLatitude() != 0.0;
        } else {
            hasLocation = false;
        }

        // The marker is dimmed to half opacity when member.getPosition() is 0 or less and location
        // sharing is off; otherwise it is fully opaque. The snippet is the member id, so a tap
        // reaches the tap callback with that id. The marker cannot be dragged.
        Marker marker = this.map.addMarker((new MarkerOptions()).position(position)
                .alpha(member.getPosition() <= 0 && !UserData.INSTANCE.isLocationSharingOn() ? 0.5F : 1.0F).visible(hasLocation).snippet(member.getId()).draggable(false));
        // The radius is the member's accuracy value. The circle has a 3dp opaque stroke, a
        // transparent fill, and the same visibility as the marker.
        Circle accuracyCircle = this.map.addCircle((new CircleOptions()).center(position).strokeWidth(com.droid.extensions.views.ViewsKt.dpToPx(3)).strokeColor(org.jetbrains.anko.ColorsKt.getOpaque(1938386)).radius(member.getAcc()).fillColor(0).visible(hasLocation));
        Intrinsics.checkExpressionValueIsNotNull(marker, "marker");
        Intrinsics.checkExpressionValueIsNotNull(accuracyCircle, "acc");
        MemberWrapper wrapper = new MemberWrapper(marker, accuracyCircle);
        String id = member.getId();
        if (id == null) {
            Intrinsics.throwNpe();
        }
        // Until MarkerImageCallback sets an icon on the wrapper, the marker shows the default
        // marker icon, since the options above set none.
        new MemberPhoto(id, ExtensionsKt.getKglInstance()).loadMarker(false, new MarkerImageCallback(wrapper));
        return wrapper;
    }

    @Override
    public ZoneFlag addZone(String key, Geozone zone) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(zone, "zone");
        KGL kgl = ExtensionsKt.getKglInstance();
        if (kgl == null) {
            Intrinsics.throwNpe();
        }
        Bitmap bitmap = ZoneFlag.bitmaps.renderFlag(zone.getName());
        // The anchor puts the flag's pin point 66px from the left and 8px above the bottom of the
        // rendered bitmap; for a 132x80 bitmap that gives (0.5, 0.9). The flag is draggable only
        // when the user's role flag is false, and it is drawn rotated by -23.47 degrees.
        Marker flag = this.map.addMarker((new MarkerOptions()).position(zone.getCenter()).snippet(key).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .anchor(66.0F / bitmap.getWidth(), 1.0F - 8.0F / bitmap.getHeight()).draggable(!kgl.getUser().getRole()).rotation(-23.47F));
        // Fixed fill colour and no outline, since the stroke width is 0.
        Circle circle = this.map.addCircle((new CircleOptions()).center(zone.getCenter()).radius(zone.getRadius()).fillColor(1159566290).strokeWidth(0.0F));
        Intrinsics.checkExpressionValueIsNotNull(flag, "flag");
        Intrinsics.checkExpressionValueIsNotNull(circle, "circle");
        return new ZoneWrapper(flag, circle);
    }

    @Override
    public void setZoom(float zoom) {
        this.map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    @Override
    public void setCameraIdleCallback(Function0<Unit> callback) {
        this.cameraIdleCallback = callback;
        GoogleMap googleMap = this.map;
        Object listener = null;
        if (callback != null) {
            listener = new CameraIdleListener(callback);
        }

        googleMap.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) listener);
    }

    @Override
    public void moveCamera(LatLng center, float zoom) {
        Intrinsics.checkParameterIsNotNull(center, "center");
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
    }

    @Override
    public void zoomToFit(List<LatLng> latLngs) {
        Intrinsics.checkParameterIsNotNull(latLngs, "latLngs");
        switch (latLngs.size()) {
            case 0:
                break;
            case 1:
                this.panTo(latLngs.get(0));
                break;
            default:
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                Iterator<LatLng> iterator = latLngs.iterator();

                while (iterator.hasNext()) {
                    LatLng ll = iterator.next();
                    bounds = bounds.include(ll);
                    Intrinsics.checkExpressionValueIsNotNull(bounds, "bounds.include(ll)");
                }

                // Moves instantly. This bounds-based update needs the map view to have been laid
                // out first, or Google Maps throws.
                this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), com.droid.extensions.views.ViewsKt.dpToPx(48)));
        }

    }

    @Override
    public Function0<Unit> getCameraIdleCallback() {
        return this.cameraIdleCallback;
    }

    @Override
    public void setMaxZoom(float maxZoom) {
        this.map.setMaxZoomPreference(maxZoom);
    }

    @Override
    public void setMapClickCallback(Function0<Unit> callback) {
        if (callback == null) {
            this.map.setOnMapClickListener(null);
        } else {
            this.map.setOnMapClickListener(new MapClickHandler(callback));
        }

        this.mapClickCallback = callback;
    }

    @Override
    public void panTo(LatLng value) {
        // Recentres instantly at the current zoom. The long-press listener and zoomToFit also use
        // this.
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.map.moveCamera(CameraUpdateFactory.newLatLng(value));
    }

    @Override
    public Function0<Unit> getMapClickCallback() {
        return this.mapClickCallback;
    }

    @Override
    public LatLng getCameraTarget() {
        LatLng target = this.map.getCameraPosition().target;
        Intrinsics.checkExpressionValueIsNotNull(target, "map.cameraPosition.target");
        return target;
    }

    @Override
    public float getZoom() {
        return this.map.getCameraPosition().zoom;
    }

    @Override
    public void adjustTilt() {
        CameraPosition pos = this.map.getCameraPosition();
        float zoom = pos.zoom;
        float tilt = pos.tilt > 29.0F ? 0.0F
                : zoom >= 0.0F && zoom <= 10.0F ? 30.0F
                : zoom >= 10.0F && zoom <= 14.0F ? 30 + (zoom - 10) * 15 / 4
                : zoom >= 14.0F && zoom <= 15.5F ? 45 + (zoom - 14) * 22.5F / 1.5F : 67.5F;
        // Keeps the target, zoom and bearing of the current position and replaces only the tilt.
        this.map.animateCamera(CameraUpdateFactory.newCameraPosition((new CameraPosition.Builder(pos)).tilt(tilt).build()));
    }
}
