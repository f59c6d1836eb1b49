/*
 * Timer task that calls MapManager.refresh for its manager on each run, on the Timer's background
 * thread.
 */
package com.norleren.gl.maps;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
    final MapManager mapManager;

    public RefreshTask(MapManager manager) {
        mapManager = manager;
    }

    @Override
    public void run() {
        MapManager.refresh(mapManager);
    }
}
