/*
 * Produces a family member's photo as an Icon, a map-marker bitmap, a circular bitmap read from
 * disk or downloaded from Firebase Storage, or a placeholder showing the member's initials. It
 * plugs into BitmapLoader by overriding the disk-read, download and placeholder steps, and
 * loadIcon and loadMarker consume what loadBitmap delivers. Bitmaps are shared through
 * KGL.photoCache under "marker" for the common frame and cacheKey + "_marker" for each member's
 * composite. downloadBitmap blocks its calling thread for up to five seconds while it waits on the
 * Storage listeners.
 */
package com.norleren.gl.backend

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.support.v4.content.ContextCompat
import android.view.Gravity
import com.amulyakhare.textdrawable.TextDrawable
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FirebaseStorage
import com.droid.extensions.uithread.isUiThread
import com.droid.extensions.uithread.UiThread
import com.norleren.gl.KGL
import com.norleren.gl.session.getKglFromContext
import com.norleren.gl.session.getKglInstance
import com.norleren.gl.session.logThrowable
import com.norleren.gl.session.resourceToBitmap
import com.norleren.gl.session.scaleBitmap
import com.norleren.gl.session.drawableToBitmap
import com.norleren.gl.session.toCircleBitmap
import gl.kid.alert.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip

/**
 * ctx defaults to the app instance with a non-null assertion, so constructing without a context
 * throws when getKglInstance returns null.
 */
class MemberPhoto(name: String, ctx: Context = getKglInstance()!!) : BitmapLoader(name, ctx) {

    override val url = "photo_placeholder"

    override val placeholderId = R.drawable.placeholder

    @TargetApi(25)
    fun loadIcon(size: Int, success: (Icon) -> Unit) {
        loadBitmap({
            val bm = it.drawableToBitmap(size, size)
            val icon = Icon.createWithBitmap(bm)
            success(icon)
        })
    }

    /**
     * When cached is false, a composite already stored under cacheKey + "_marker" is returned at
     * once and loadBitmap is skipped; otherwise cached is forwarded to loadBitmap.
     */
    fun loadMarker(cached: Boolean = false, success: (Bitmap) -> Unit) {
        if (!cached) {
            KGL.photoCache.get(cacheKey + "_marker")?.let {
                success(it)
                return
            }
        }

        loadBitmap({
            // Both branches run the same compositing, but off the UI thread it is posted to
            // UiThread.handler, so success then runs later on that thread.
            if (isUiThread) {
                // The frame is decoded once and kept under "marker", and every member's marker
                // reuses it.
                var marker: Bitmap? = KGL.photoCache.get("marker")
                if (marker == null) marker = ctx.resourceToBitmap(R.drawable.marker)
                KGL.photoCache.put("marker", marker)
                // Canvas needs a mutable bitmap, so the cached frame is copied and is never drawn
                // on.
                val bitmap = marker.copy(Bitmap.Config.ARGB_8888, true)
                val canvas = Canvas(bitmap)
                val offset = ctx.dip(5)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                // The photo is inset by 5dp inside a square of the frame's width, then the frame
                // is drawn over it; a 60px-wide frame at density 2 (offset 10) gives photo bounds
                // 10..50.
                it.setBounds(offset, offset, marker.width - offset, marker.width - offset)
                it.draw(canvas)
                canvas.drawBitmap(marker, 0f, 0f, paint)
                KGL.photoCache.put(cacheKey + "_marker", bitmap)
                success(bitmap)
            }
            else {
                UiThread.handler.post(object : Runnable {
                    override fun run() {
                        val marker = KGL.photoCache.get("marker") ?: ctx.resourceToBitmap(R.drawable.marker)
                        KGL.photoCache.put("marker", marker)
                        val bitmap = marker.copy(Bitmap.Config.ARGB_8888, true)
                        val canvas = Canvas(bitmap)
                        val offset = ctx.dip(5)
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                        it.setBounds(offset, offset, marker.width - offset, marker.width - offset)
                        it.draw(canvas)
                        canvas.drawBitmap(marker, 0f, 0f, paint)
                        KGL.photoCache.put(cacheKey + "_marker", bitmap)
                        success(bitmap)
                    }
                })
            }
        }, cached)
    }

    override fun loadFromDisk(): Bitmap? {
        // Disk results are cropped to a circle so they match the shape of downloaded photos.
        return super.loadFromDisk()?.toCircleBitmap()
    }

    /**
     * Downloads from familyKey/cacheKey with a 512 KiB cap (524288 bytes), so a larger file fails.
     * It returns null on failure, decode error or a five-second timeout.
     */
    override fun downloadBitmap(): Bitmap? {
        /* Releases the latch when the download fails */
        class LatchFailureListener(val latch: CountDownLatch) : OnFailureListener {
            override fun onFailure(exception: Exception) {
                latch.countDown()
            }
        }

        // Written by the success listener and read after await; the latch is what orders the two.
        var bitmap: Bitmap? = null
        val latch = CountDownLatch(1)

        FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com")
                .child(ctx.getKglFromContext().familyKey)
                .child(cacheKey)
                .getBytes(1024L * 512)
                .addOnFailureListener(LatchFailureListener(latch))
                .addOnSuccessListener(object : OnSuccessListener<ByteArray> {
                    override fun onSuccess(bytes: ByteArray) {
                        try {
                            // The photo is scaled to 64dp and then circled; any exception here is
                            // logged and leaves bitmap null.
                            val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            bitmap = raw.scaleBitmap(ctx.dip(64)).toCircleBitmap()
                        } catch (e: Exception) {
                            e.logThrowable("MemberPhoto")
                        } finally {
                            // Counting down in finally means a decode error still releases the
                            // waiter instead of letting it sit out the timeout.
                            latch.countDown()
                        }
                    }
                })

        // The result of await is ignored, so a download that completes after five seconds doesn't
        // reach the return value.
        latch.await(5, TimeUnit.SECONDS)

        return bitmap
    }

    override fun getPlaceHolder(): Drawable {

        var drawable: Drawable
        val name = ctx.getKglFromContext().family[cacheKey]?.name

        if (name != null && !name.isEmpty() && name != "NoName") {
            try {
                // Initials take the first character of the first two space-separated tokens: "Ana
                // Lopez" gives "AL" and "Ana" gives "A". An empty token, such as from " Ana" or a
                // double space, throws StringIndexOutOfBoundsException and falls back to the image
                // below.
                val tokens = name.split(" ")
                var initials = tokens[0][0].toString()
                if (tokens.size > 1) initials += tokens[1][0].toString()
                if (initials.isEmpty()) return super.getPlaceHolder()
                val color = ContextCompat.getColor(ctx, R.color.colorAccent)
                drawable = TextDrawable.builder().buildRound(initials, color)
            } catch (e: StringIndexOutOfBoundsException) {
                // The cast throws ClassCastException if the base placeholder isn't a
                // BitmapDrawable; centring keeps the image unscaled in its bounds.
                val placeholder = super.getPlaceHolder() as BitmapDrawable
                placeholder.gravity = Gravity.CENTER
                return placeholder
            }
        }
        else {
            val placeholder = super.getPlaceHolder() as BitmapDrawable
            placeholder.gravity = Gravity.CENTER
            drawable = placeholder
        }

        return drawable
    }

    companion object
}
