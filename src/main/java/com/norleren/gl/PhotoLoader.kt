/*
 * Runnable for the main activity. It first shows the cached photo for the current user id in the
 * photo view. Then, if a map manager exists, it loads that user's marker image and passes it to
 * PhotoLoadCallback to update the map marker.
 */
package com.norleren.gl

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.session.getKgl
import gl.kid.alert.R

class PhotoLoader(activity: MainActivity): Runnable {
    val activity = activity

    override fun run() {
        val currentPhoto: Bitmap? = KGL.photoCache[activity.getKgl().userId]
        val photo = activity.findViewById<ImageView>(R.id.photo)!!

        photo.setBackgroundDrawable(BitmapDrawable(currentPhoto))

        activity.mapManager?.let {
            val memberPhoto = MemberPhoto(activity.getKgl().userId)

            memberPhoto.loadMarker(true, PhotoLoadCallback(it, this))
        }
    }
}
