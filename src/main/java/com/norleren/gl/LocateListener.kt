/*
 * Click listener that asks the map controller to adjust its tilt.
 */
package com.norleren.gl

import android.view.View
import com.norleren.gl.maps.MapController

class LocateListener(val mapController: MapController): View.OnClickListener {
    override fun onClick(view: View?) {
        mapController.adjustTilt()
    }
}
