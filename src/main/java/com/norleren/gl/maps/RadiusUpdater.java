/*
 * Runnable that redraws every member's accuracy circle from the MapManager. An accuracy mode of -1
 * collapses each circle to radius 0; any other mode restores the radius saved in the marker.
 */
package com.norleren.gl.maps;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

public final class RadiusUpdater implements Runnable {
    final MapManager mapManager;

    public RadiusUpdater(MapManager manager) {
        mapManager = manager;
    }

    @Override
    public final void run() {
        try {
            Collection<MemberMarker> collection = mapManager.getMembers().values();
            Intrinsics.checkExpressionValueIsNotNull(collection, "members.values");
            for (MemberMarker member : collection) {
                // The per-member try keeps one failing marker from stopping the rest.
                try {
                    member.setCircleRadius(mapManager.getAccuracyMode() == -1 ? 0 : member.getRadius());
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }
}
