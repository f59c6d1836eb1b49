/*
 * Click listener that lowers the map controller's zoom by one per click.
 */
package com.norleren.gl

import android.view.View
import com.norleren.gl.maps.MapController

class ZoomOutListener(val mapController: MapController): View.OnClickListener {
    override fun onClick(view: View?) {
        mapController.zoom = mapController.zoom - 1
    }
}
