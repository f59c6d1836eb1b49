package com.norleren.gl

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.session.getKgl
import gl.kid.alert.R

class PhotoLoader(activity: MainActivity): Runnable {
    val activity = activity

    /**
     * Shows the cached photo at once, which may be null. It then reloads the user's photo for
     * their map marker, a step skipped when there is no map manager.
     */
    override fun run() {
        val currentPhoto: Bitmap? = KGL.INSTANCE.getPhotoCache()[activity.getKgl().getUserId()]
        val photo = activity.findViewById(R.id.photo) as ImageView

        photo.setBackgroundDrawable(BitmapDrawable(currentPhoto))

        activity.getMapManager()?.let {
            val photo = MemberPhoto(activity.getKgl().getUserId())

            photo.loadBitmap(true, PhotoLoadCallback(it, this))
        }
    }
}
