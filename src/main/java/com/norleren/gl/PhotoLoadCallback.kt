/*
 * Receives a loaded bitmap and sets it as the icon of the marker stored under the current user id
 * in the map manager's members. Nothing happens when no marker is stored under that id.
 */
package com.norleren.gl

import android.graphics.Bitmap
import com.norleren.gl.maps.MapManager
import com.norleren.gl.maps.MemberMarker
import com.norleren.gl.session.getKgl

class PhotoLoadCallback(private val mapManager: MapManager, private val loader: PhotoLoader): (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        onBitmapLoaded(bitmap)
    }

    private fun onBitmapLoaded(bitmap: Bitmap) {
        val marker = mapManager.getMembers()[loader.activity.getKgl().userId] as MemberMarker?

        marker?.setIcon(bitmap)
    }
}
