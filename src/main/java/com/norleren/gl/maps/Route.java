/*
 * Overlay for a route segment. The shared DashPolicy is used by GoogleMapController.addRoute to
 * choose between a dashed and a solid line.
 */
package com.norleren.gl.maps;

import kotlin.jvm.internal.Intrinsics;
import com.norleren.gl.session.ExtensionsKt;

public interface Route extends Overlay {
    Route.DashPolicy dashPolicy = Route.DashPolicy.INSTANCE;

    public static final class DashPolicy {
        static final DashPolicy INSTANCE;

        private DashPolicy() {
        }

        public final boolean needsDash(TimedLatLng start, TimedLatLng finish) {
            Intrinsics.checkParameterIsNotNull(start, "start");
            Intrinsics.checkParameterIsNotNull(finish, "finish");
            // Dashed when the points are more than 1000 apart by distanceBetween, or when the
            // finish time exceeds the start time by more than 600000. For example, times 0 and
            // 700000 give a dashed line even for nearby points.
            return ExtensionsKt.distanceBetween(start.getPosition(), finish.getPosition()) > 1000 || (finish.getTime() - start.getTime() > 600000);
        }

        static {
            DashPolicy policy = new DashPolicy();
            INSTANCE = policy;
        }
    }
}
