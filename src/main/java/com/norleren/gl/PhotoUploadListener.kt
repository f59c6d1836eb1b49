package com.norleren.gl

import android.graphics.drawable.Drawable
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.UploadTask
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.backend.ActionPush

/**
 * After a successful upload, the live main activity refetches the avatar. The download URL is
 * stored, then ActionPush(327) is sent.
 */
class PhotoUploadListener(private val photoName: String) : OnSuccessListener<UploadTask.TaskSnapshot> {

    class AvatarRefreshCallback(private val activity: MainActivity) : (Drawable) -> Unit {
        override fun invoke(it: Drawable) {
            activity.loadAvatar()
        }
    }

    override fun onSuccess(snapshot: UploadTask.TaskSnapshot) {
        KGL.mainActivityRef?.get()?.run {
            MemberPhoto(photoName, this).loadBitmap(AvatarRefreshCallback(this), true)
        }
        KGL.avatarUrl = snapshot.downloadUrl!!.toString()
        ActionPush(327).send()
    }


}
