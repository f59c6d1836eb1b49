// Stand-in for Google Maps (play-services-maps, not served here): plain stand-in, written from the app's callers.
// Screen points and LatLngs are related by a plain Web Mercator (256dp world at zoom 0) centred on the camera target
// in the middle of the padded view; tilt and bearing are not drawn, so they do not enter it.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.width = width;
        this.height = height;
        worldSize = 256.0 * density * Math.pow(2, camera.zoom);
        centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        targetX = x(camera.target.longitude) * worldSize;
        targetY = y(camera.target.latitude) * worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = (targetX + point.x - centerX) / worldSize;
        double wy = (targetY + point.y - centerY) / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360.0 - 180.0);
    }

    public Point toScreenLocation(LatLng location) {
        double sx = x(location.longitude) * worldSize - targetX + centerX;
        double sy = y(location.latitude) * worldSize - targetY + centerY;
        return new Point((int) Math.round(sx), (int) Math.round(sy));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    /** Mercator x of a longitude, 0..1 across the world. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Mercator y of a latitude, 0 (north) .. 1 (south). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The zoom at which the bounds just fit width x height pixels. */
    static float zoomToFit(LatLngBounds bounds, int width, int height, float density) {
        double spanX = x(bounds.northeast.longitude) - x(bounds.southwest.longitude);
        if (spanX < 0) spanX += 1;
        double spanY = y(bounds.southwest.latitude) - y(bounds.northeast.latitude);
        double world = 256.0 * density;
        double zx = spanX > 0 ? Math.log(Math.max(1, width) / (spanX * world)) / Math.log(2) : Double.MAX_VALUE;
        double zy = spanY > 0 ? Math.log(Math.max(1, height) / (spanY * world)) / Math.log(2) : Double.MAX_VALUE;
        return (float) Math.min(zx, zy);
    }
}
