/*
 * Implements ZoneFlag over a zone's flag marker and area circle. Visibility and removal apply to
 * both, while selection is stored as the flag's draggable state.
 */
package com.norleren.gl.maps;

import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

public final class ZoneWrapper implements ZoneFlag {
    private final Marker marker;
    private final Circle circle;

    public ZoneWrapper(Marker flag, Circle circle) {
        Intrinsics.checkParameterIsNotNull(flag, "flag");
        Intrinsics.checkParameterIsNotNull(circle, "circle");
        marker = flag;
        this.circle = circle;
    }

    @Override
    public void setVisible(boolean visible) {
        marker.setVisible(visible);
        circle.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return marker.isVisible();
    }

    @Override
    public void remove() {
        marker.remove();
        circle.remove();
    }

    @Override
    public void setFlagSelected(boolean selected) {
        // Selecting makes the flag draggable and deselecting fixes it in place, overriding the
        // role-based setting from addZone. getFlagSelected reads the same state back.
        marker.setDraggable(selected);
    }

    @Override
    public boolean getFlagSelected() {
        return marker.isDraggable();
    }
}
