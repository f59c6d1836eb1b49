package com.norleren.gl.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;

import c.d.a.a_2;
import c.d.a.b_2;
import c.d.a.c_2;
import c.d.b.j;
import c.q;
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
import com.norleren.gl.backend.MemberPhoto;
import com.norleren.gl.model.Geozone;
import com.norleren.gl.model.Member;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import java.util.Iterator;
import java.util.List;

/**
 * MapController backed by a GoogleMap. The constructor wires every map listener once, and marker
 * snippets decide how taps and drags are routed.
 */
public final class GoogleMapController extends MapController {
    private final GoogleMap map;
    private final MapProvider provider;
    private a_2<q> cameraIdleCallback2;
    private a_2<q> mapClickCallback2;

    public GoogleMapController(GoogleMap map) {
        super();
        j.b(map, "map");
        this.map = map;
        provider = MapProvider.GOOGLE;
        // Only the bottom edge is padded, so the camera's visual centre sits above the view's true
        // centre.
        this.map.setPadding(0, 0, 0, com.d.a.b.h.a(64));
        // Pans to the received point and clears any marker selection by passing null.
        this.map.a((GoogleMap.c_3) (new GoogleMap.c_3() {
            @Override
            public final void a(LatLng it) {
                GoogleMapController controller = GoogleMapController.this;
                j.a(it, "it");
                controller.panTo(it);
                b_2<String, q> callback = GoogleMapController.this.getMarkerSelectCallback();
                if (callback != null) {
                    callback.invoke(null);
                }
            }
        }));
        this.map.setOnMarkerDragListener((new GoogleMap.OnMarkerDragListener() {
            // Where a '-' marker was when its drag began; it is restored when the drag ends.
            public LatLng initialPosition;

            @Override
            public void a(Marker marker) {
                j.b(marker, "marker");
                // Only markers whose snippet starts with '-' respond here, and the snippet is
                // reported as the selected marker.
                if (marker.getSnippet().charAt(0) == '-') {
                    LatLng it = marker.getPosition();
                    j.a(it, "marker.position");
                    initialPosition = it;
                    b_2<String, q> callback = GoogleMapController.this.getMarkerSelectCallback();
                    if (callback != null) {
                        callback.invoke(marker.getSnippet());
                    }
                }
            }

            @Override
            public void b(Marker marker) {
                // empty
            }

            @Override
            public void c(Marker marker) {
                j.b(marker, "marker");
                // Puts the marker back where the drag began, so a drag selects the marker but
                // never moves it.
                if (marker.getSnippet().charAt(0) == '-') {
                    LatLng position = initialPosition;
                    if (position == null) {
                        j.b("initialPosition");
                    }
                    marker.setPosition(position);
                }
            }
        }));
        UiSettings uiSettings = this.map.getUiSettings();
        j.a(uiSettings, "map.uiSettings");
        uiSettings.a(false);
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public final boolean onMarkerClick(Marker marker) {
                // Markers without a snippet are ignored. Returning true consumes every tap, which
                // stops the map's default marker behaviour.
                if ((marker != null ? marker.getSnippet() : null) != null)
                    if (j.a((Object) marker.getSnippet(), (Object) "hp")) {
                        b_2<TimedLatLng, q> callback = GoogleMapController.this.getMemberSelectCallback();
                        if (callback != null) {
                            callback.invoke(new GoogleMarker(marker));
                        }
                    } else {
                        c_2<String, LatLng, q> callback = GoogleMapController.this.getMarkerTapCallback();
                        if (callback != null) {
                            String snippet = marker.getSnippet();
                            j.a(snippet, "marker.snippet");
                            LatLng it = marker.getPosition();
                            j.a(it, "marker.position");
                            callback.a(snippet, it);
                        }
                    }
                return true;
            }
        });
    }

    @Override
    public int applyMapStyle(Context ctx, int style) {
        j.b(ctx, "ctx");
        int iconRes;
        // Style 0 (day) and style 1 (night) use the normal map type with a raw-resource style.
        // Style 2 switches to satellite without touching the style. Any other value changes
        // nothing and returns the sun icon.
        switch (style) {
            case 0:
                this.map.setMapType(1);
                this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(ctx, R.raw.map_style_day));
                iconRes = R.drawable.ic_sun;
                break;
            case 1:
                this.map.setMapType(1);
                this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(ctx, R.raw.map_style_night));
                iconRes = R.drawable.ic_moon;
                break;
            case 2:
                this.map.setMapType(2);
                iconRes = R.drawable.ic_planet_earth;
                break;
            default:
                iconRes = R.drawable.ic_sun;
        }
        return iconRes;
    }

    @Override
    public LatLng fromScreenPoint(Point point) {
        j.b(point, "point");
        LatLng latLng = this.map.c().a(point);
        if (latLng == null) {
            j.a();
        }
        return latLng;
    }

    @Override
    public MapProvider getProvider() {
        return provider;
    }

    @Override
    public Route addRoute(TimedLatLng start, TimedLatLng finish) {
        j.b(start, "start");
        j.b(finish, "finish");
        // One segment between two points. It is dashed when DashPolicy says the gap is too far or
        // too long; a null pattern draws a solid line.
        Polyline line = this.map.addPolyline((new PolylineOptions()).add(start.getPosition(), finish.getPosition()).a(org.b.a.s.a(51104)).a((float) com.d.a.b.h.a(3))
                .a(Route.dashPolicy.needsDash(start, finish) ? c.a.j.a(new PatternItem[]{new Dash(30.0F), new Gap(30.0F)}) : null));
        j.a(line, "line");
        return (Route) (new PolylineWrapper(line));
    }

    @Override
    public TimedLatLng addHistoryMarker(LatLng position, long time) {
        j.b(position, "position");
        Marker point = this.map.addMarker((new MarkerOptions()).icon(BitmapDescriptorFactory.fromResource(R.drawable.history_marker)).position(position)
                .c(true).a("hp").a(0.5F, 0.5F));
        j.a(point, "point");
        // The point's time is kept in the marker's tag.
        point.setTag(Long.valueOf(time));
        return (TimedLatLng) (new GoogleMarker(point));
    }

    @Override
    public Pointer addPointer(LatLng position) {
        j.b(position, "position");
        Marker pointer = this.map.addMarker((new MarkerOptions()).icon(BitmapDescriptorFactory.fromResource(R.drawable.history_pointer)).position(position));
        j.a(pointer, "pointer");
        return (Pointer) (new PointerWrapper(pointer));
    }

    @Override
    public MemberMarker addMember(Member member) {
        j.b(member, "member");
        Location location = member.getLocation();
        LatLng position;
        // A member without a location is placed at 0,0.
        if (location == null || (position = ExtensionsKt.toLatLng(location)) == null) {
            position = new LatLng(0.0D, 0.0D);
        }

        boolean has_location;
        if (member.getLocation() != null) {
            Location current = member.getLocation();
            if (current == null) {
                j.a();
            }
            // A latitude of exactly 0 counts as no location. The flag is passed to both the marker
            // and the circle options.
            has_location = current.getLatitude() != 0.0;
        } else {
            has_location = false;
        }

        Marker marker = this.map.addMarker((new MarkerOptions()).position(position)
                .b(member.getI() <= 0 && !KGL.companion.getUserId() ? 0.5F : 1.0F).b(has_location).a(member.getId()).a(false));
        // The circle starts at the member's accuracy, and MemberWrapper reads it back as its
        // initial stored radius.
        Circle accuracyCircle = this.map.addCircle((new CircleOptions()).center(position).a((float) com.d.a.b.h.a(3)).a(org.b.a.s.a(1938386)).radius((double) member.getAcc()).b(0).a(has_location));
        j.a(marker, "marker");
        j.a(accuracyCircle, "acc");
        MemberWrapper wrapper = new MemberWrapper(marker, accuracyCircle);
        String id = member.getId();
        if (id == null) {
            j.a();
        }
        // The marker is returned before its photo arrives; MarkerImageCallback sets the icon
        // whenever the bitmap is delivered.
        MemberPhoto.loadBitmap(new MemberPhoto(id, null, 2, null), false, (b_2) (new MarkerImageCallback(wrapper)), 1, null);
        return (MemberMarker) wrapper;
    }

    @Override
    public ZoneFlag addZone(String key, Geozone zone) {
        j.b(key, "key");
        j.b(zone, "zone");
        KGL kgl = ExtensionsKt.getKglInstance();
        if (kgl == null) {
            j.a();
        }
        Bitmap bitmap = ZoneFlag.Companion.getFlagBitmap(zone.getName());
        // The pair is 66 px across and 8 px up from the bottom, as fractions of the bitmap size.
        // For example, a 132 x 64 flag gives 0.5 and 0.875.
        Marker flag = this.map.addMarker((new MarkerOptions()).position(zone.getCenter()).a(key).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .a(66.0F / bitmap.getWidth(), 1.0F - 8.0F / bitmap.getHeight()).a(!kgl.getUser2().getRole()).a(-23.47F));
        Circle circle = this.map.addCircle((new CircleOptions()).center(zone.getCenter()).a(zone.getRadius()).b(1159566290).a(0.0F));
        j.a(flag, "flag");
        j.a(circle, "circle");
        return (ZoneFlag) (new ZoneWrapper(flag, circle));
    }

    @Override
    public void setZoom(float zoom) {
        this.map.a(CameraUpdateFactory.a(zoom));
    }

    @Override
    public void setCameraIdleCallback(a_2<q> callback) {
        this.cameraIdleCallback2 = callback;
        GoogleMap googleMap = this.map;
        Object listener = null;
        if (callback != null) {
            listener = new CameraIdleListener(callback);
        }

        // A null callback passes null, which detaches the idle listener instead of leaving the old
        // one installed.
        googleMap.a((GoogleMap.a_2) listener);
    }

    @Override
    public void moveCamera(LatLng center, float zoom) {
        j.b(center, "center");
        this.map.a(CameraUpdateFactory.newLatLngZoom(center, zoom));
    }

    @Override
    public void zoomToFit(List<LatLng> latLngs) {
        j.b(latLngs, "latLngs");
        // An empty list leaves the camera alone. A single point only pans, because bounds around
        // one point have no extent to fit.
        switch (latLngs.size()) {
            case 0:
                break;
            case 1:
                this.panTo(latLngs.get(0));
                break;
            default:
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                Iterator<LatLng> iterator = ((Iterable<LatLng>) latLngs).iterator();

                while (iterator.hasNext()) {
                    LatLng ll = iterator.next();
                    bounds = bounds.include(ll);
                    j.a(bounds, "bounds.include(ll)");
                }

                // The padding keeps the outermost points away from the map edges.
                this.map.a(CameraUpdateFactory.newLatLngBounds(bounds.build(), com.d.a.b.h.a(48)));
        }

    }

    @Override
    public a_2<q> getCameraIdleCallback() {
        return this.cameraIdleCallback2;
    }

    @Override
    public void setMinZoom(float minZoom) {
        this.map.a(minZoom);
    }

    /**
     * A null callback detaches the click listener; either way the new callback is stored.
     */
    @Override
    public void setMapClickCallback(a_2<q> callback) {
        if (callback == null) {
            this.map.a((GoogleMap.b_2) null);
        } else {
            this.map.a((GoogleMap.b_2) (new MapClickHandler(callback)));
        }

        this.mapClickCallback2 = callback;
    }

    @Override
    public void panTo(LatLng value) {
        j.b(value, "value");
        this.map.a(CameraUpdateFactory.newLatLng(value));
    }

    @Override
    public a_2<q> getMapClickCallback() {
        return this.mapClickCallback2;
    }

    @Override
    public LatLng getCameraTarget() {
        LatLng target = this.map.getCameraPosition().target;
        j.a(target, "map.cameraPosition.target");
        return target;
    }

    @Override
    public float getZoom() {
        return this.map.getCameraPosition().b;
    }

    @Override
    public void adjustTilt() {
        CameraPosition pos = this.map.getCameraPosition();
        float zoom = pos.b;
        // A tilt above 29 resets it to 0, so repeated calls toggle the tilt. Otherwise the tilt
        // rises with zoom: 30 at the low end, 30 + (zoom - 10) * 15 / 4 in the next band (37.5 at
        // zoom 12), and 45 + (zoom - 14) * 15 from zoom 14 to 15.5 (56.25 at zoom 14.75). Above
        // that it caps at 67.5.
        float tilt = pos.c > 29.0F ? 0.0F
                : c.g.e_2.a((c.g.a_2) new c.g.d_2(0, 10), zoom) ? 30.0F
                : c.g.e_2.a((c.g.a_2) new c.g.d_2(10, 14), zoom) ? 30 + (zoom - 10) * 15 / 4
                : zoom >= 14.0F && zoom <= 15.5F ? 45 + (zoom - 14) * 22.5F / 1.5F : 67.5F;
        this.map.b(CameraUpdateFactory.newCameraPosition((new CameraPosition.Builder(pos)).b(tilt).build()));
    }
}
