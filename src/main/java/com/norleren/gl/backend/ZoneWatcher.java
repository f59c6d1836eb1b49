package com.norleren.gl.backend;

import com.norleren.gl.model.Geozone;

/**
 * Hears of the family's zones being removed and added (KGL.removeZone and putZone).
 */
public interface ZoneWatcher {
    void onZoneRemoved(String key);

    void onZoneAdded(String key, Geozone geozone);
}
