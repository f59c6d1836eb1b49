package com.norleren.gl.backend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.droid.extensions.uithread.isUiThread
import android.util.Log
import com.norleren.gl.KGL
import com.norleren.gl.session.resourceToBitmap
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Loads one picture, keyed by cacheKey: from the memory cache (KGL.photoCache), else from the disk
 * cache (a file named cacheKey in the app's cache dir), else from Firebase Storage
 * (downloadBitmap). A found picture is kept in both caches; when there is none the placeholder is
 * delivered. Callbacks may run off the main thread.
 */
abstract class BitmapLoader(val cacheKey: String, val context: Context) {

    /** The context, under the name the Kotlin subclasses use. */
    protected val ctx: Context
        get() = context

    /** Key of this kind of picture; its placeholder bitmap is cached under it. */
    protected abstract val url: String

    protected abstract val placeholderId: Int

    /** Blocking download; null when there is no picture or it failed. */
    protected abstract fun downloadBitmap(): Bitmap?

    protected open fun loadFromDisk(): Bitmap? {
        val file = diskFile()
        return if (file.isFile) BitmapFactory.decodeFile(file.path) else null
    }

    open fun getPlaceHolder(): Drawable {
        var bitmap: Bitmap? = KGL.photoCache.get(url)
        if (bitmap == null) {
            bitmap = context.resourceToBitmap(placeholderId)
            KGL.photoCache.put(url, bitmap)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Delivers the picture (or the placeholder) once. With cached true the memory copy is taken as
     * stale: the picture is read again from disk or downloaded.
     */
    fun loadBitmap(success: (Drawable) -> Unit, cached: Boolean = false) {
        if (!cached) {
            KGL.photoCache.get(cacheKey)?.let {
                success(BitmapDrawable(context.resources, it))
                return
            }
        }
        workers.execute {
            val bitmap = try {
                fetch(true)
            } catch (e: RuntimeException) {
                Log.w("BitmapLoader", "Failed to load $cacheKey", e)
                null
            }
            success(if (bitmap != null) BitmapDrawable(context.resources, bitmap) else getPlaceHolder())
        }
    }

    /**
     * The picture, or null. Blocks while it downloads; on the main thread only the caches are
     * read.
     */
    fun getBitmap(): Bitmap? {
        KGL.photoCache.get(cacheKey)?.let { return it }
        return fetch(!isUiThread)
    }

    private fun fetch(download: Boolean): Bitmap? {
        var bitmap = loadFromDisk()
        if (bitmap == null && download) {
            bitmap = downloadBitmap()
            if (bitmap != null) saveToDisk(bitmap)
        }
        if (bitmap != null) KGL.photoCache.put(cacheKey, bitmap)
        return bitmap
    }

    private fun diskFile() = File(context.cacheDir, cacheKey)

    private fun saveToDisk(bitmap: Bitmap) {
        try {
            diskFile().outputStream().buffered().use {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, it)
            }
        } catch (e: IOException) {
            Log.w("BitmapLoader", "Failed to cache $cacheKey", e)
        }
    }

    companion object {
        private val workers = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "BitmapLoader").apply { isDaemon = true }
        }
    }
}

/** Same as loadBitmap(success). */
fun BitmapLoader.loadDrawable(success: (Drawable) -> Unit) = this.loadBitmap(success)
