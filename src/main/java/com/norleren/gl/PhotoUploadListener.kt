package com.norleren.gl

import android.graphics.drawable.Drawable
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.UploadTask
import com.norleren.gl.backend.AvatarRequest
import com.norleren.gl.backend.ServerCommand

/**
 * After a successful upload, the live main activity refetches the avatar. The download URL is
 * stored, then ServerCommand(327) is sent.
 */
class PhotoUploadListener(private val photoName: String) : OnSuccessListener<UploadTask.TaskSnapshot> {

    class AvatarRefreshCallback(private val activity: MainActivity) : (Drawable) -> Unit {
        override fun invoke(it: Drawable) {
            activity.loadAvatar()
        }
    }

    override fun onSuccess(ts: UploadTask.TaskSnapshot) {
        KGL.mainActivityRef?.get()?.run {
            AvatarRequest(photoName, this).fetch(AvatarRefreshCallback(this), true)
        }
        KGL.photoMessage = ts.downloadUrl!!.toString()
        ServerCommand(327).send()
    }


}
