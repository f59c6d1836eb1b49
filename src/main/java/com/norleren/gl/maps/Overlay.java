/*
 * Common contract for map objects: show, hide, query visibility and remove from the map.
 */
package com.norleren.gl.maps;

public interface Overlay {
    void setVisible(boolean visible);

    boolean isVisible();

    void remove();
}
