// Stand-in for Yandex MapKit (not served here): plain stand-in, written from the app's callers.
package com.yandex.mapkit.map;

import android.graphics.PointF;

/** How a placemark's icon is placed: anchor (fractions of the icon) and whether it lies flat on the map. */
public final class IconStyle {
    private PointF anchor;
    private Boolean flat;

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public PointF getAnchor() {
        return anchor;
    }

    public IconStyle setFlat(Boolean flat) {
        this.flat = flat;
        return this;
    }

    public Boolean getFlat() {
        return flat;
    }
}
