package com.norleren.gl.backend

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.droid.extensions.uithread.UiThread
import com.droid.extensions.uithread.isUiThread
import com.norleren.gl.KGL
import com.norleren.gl.location.GPSControl
import com.norleren.gl.location.Geofencer
import com.norleren.gl.location.WatchService
import com.norleren.gl.maps.MemberMarker
import com.norleren.gl.model.Geozone
import com.norleren.gl.radio.CallActivity
import com.norleren.gl.session.getKglFromContext
import com.norleren.gl.walkietalkie.WalkieTalkieManager
import gl.kid.alert.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * A command push (type 10 or more): sent like any push, and run on the receiving device by
 * execute(). senderId is known on the receiving side only; an outgoing command carries the current
 * user's id.
 */
class ActionPush(val senderId: String, override val type: Int, override val value: String) : Pushable() {

    constructor(type: Int, value: String = "") : this("", type, value)

    override fun json(ids: String): JSONObject {
        val data = JSONObject()
                .put("id", kgl!!.userId)
                .put("v", value)
                .put("t", type)
                .put("ts", System.currentTimeMillis())
        return JSONObject()
                .put("include_player_ids", JSONArray("[$ids]"))
                .put("data", data)
                .put("content_available", true)
                .put("priority", 10)
                .put("ttl", ttl)
    }

    /**
     * Runs the command on this device. direct is true when it came straight from the peer over a
     * walkie-talkie link rather than through the push service. Runs on the main thread.
     */
    fun execute(ctx: Context, direct: Boolean = false) {
        val appContext = ctx.applicationContext ?: ctx
        if (isUiThread) perform(appContext, direct)
        else UiThread.handler.post { perform(appContext, direct) }
    }

    private fun perform(ctx: Context, direct: Boolean) {
        val app = ctx.getKglFromContext()
        Log.i("ActionPush", "Command $type from $senderId " + if (direct) "over the peer link" else "by push")
        if (app.familyState < 0 || senderId == app.userId) return
        when (type) {
            // The zone store follows the family's geofences (KGL.startGeofenceSync); the fence is watched at once.
            ZONE_ADDED -> Geozone.Companion.fromString(value)?.let { Geofencer.addZone(ctx, it) }
            ZONE_REMOVED -> app.removeZone(value)
            PHOTO_CHANGED -> reloadPhoto(ctx)
            PUSH_ID_CHANGED -> {
                val member = app.family[senderId]
                if (member == null) {
                    // Unknown sender: the sync registers every member's push id afresh.
                    app.startGeofenceSync()
                    return
                }
                PushRegistry.unregisterMember(member)
                member.pushId = value
                PushRegistry.registerMember(member)
                app.family.save(ctx)
            }
            WALKIE_ROOM -> WalkieTalkieManager.onRoomInvite(senderId, value)
            RADIO_ROOM -> CallActivity.answer(ctx, senderId, value)
            WATCH -> {
                // The sender watches this phone: share fresh positions with it for a while,
                // unless the user hides the location.
                if (!UserData.isLocationSharingOn) return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) WatchService.controller.startOrExtend(ctx, senderId)
                else GPSControl.requester.requestLocationUpdates(ctx, true)
            }
            RING_LOUD -> {
                val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                try {
                    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
                } catch (e: SecurityException) {
                    // Do Not Disturb is on and this app may not change it.
                    Log.w("ActionPush", "Cannot switch the ringer on", e)
                }
            }
            else -> Log.w("ActionPush", "Unknown command $type")
        }
    }

    /** Drops the sender's cached photo (memory and disk) and shows it again where it is on screen. */
    private fun reloadPhoto(ctx: Context) {
        KGL.photoCache.remove(senderId)
        KGL.photoCache.remove(senderId + "_marker")
        File(ctx.cacheDir, senderId).delete()
        MemberPhoto(senderId, ctx).loadMarker(true) { marker ->
            val ma = KGL.mainActivityRef?.get() ?: return@loadMarker
            (ma.mapManager?.getMembers()?.get(senderId) as? MemberMarker)?.setIcon(marker)
            val photoView = ma.familyView.findViewWithTag<View>(senderId)
                    ?.findViewById<ImageView>(R.id.member_photo) ?: return@loadMarker
            MemberPhoto(senderId, ma).loadDrawable { photo -> photoView.post { photoView.setImageDrawable(photo) } }
        }
    }

    companion object {
        const val ZONE_ADDED = 201
        const val ZONE_REMOVED = 202
        const val PHOTO_CHANGED = 327
        const val PUSH_ID_CHANGED = 491
        const val WALKIE_ROOM = 1111
        /**
         * The baby monitor: join the room the sender opened (value) and send this phone's
         * microphone. The invitation goes as a command push like WALKIE_ROOM.
         */
        const val RADIO_ROOM = 1112
        /** Asks the recipient's phone to switch its ringer on (Member.disableSilent). */
        const val RING_LOUD = 110
        /** The sender watches the recipient live (Member.watch). */
        const val WATCH = 111
    }
}
