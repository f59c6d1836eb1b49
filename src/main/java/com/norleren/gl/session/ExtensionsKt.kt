/*
 * Gathers extension and top-level helpers used across the app: bitmap conversion and EXIF-based
 * orientation, location lookup and coordinate formatting, typed preference storage, finding the
 * KGL application object, remote config, analytics and Firebase database reads. The only top-level
 * state is IS_MEIZU and remConf, each built lazily once per process. remConf sets its XML defaults
 * before first use, so fetchRemoteConfig can read its own fetch interval even before any fetch.
 * Doubles pass through preferences as raw long bits, so getDouble only reads values written by
 * putDouble or putPreference. readOnce hands its query to OnceValueListener, which detaches after
 * one result.
 */
@file:JvmName("ExtensionsKt")
package com.norleren.gl.session

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Fragment
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.design.widget.Snackbar
import android.support.media.ExifInterface
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatDrawableManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.norleren.gl.KGL
import com.norleren.gl.AppNotificationChannel
import com.norleren.gl.MainActivity
import com.onesignal.OneSignal
import com.skyfishjy.library.RippleBackground
import gl.kid.alert.R
import org.jetbrains.anko.doAsync
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The manufacturer check runs on first access only and ignores case, so "Meizu" and "MEIZU" both
 * match.
 */
val IS_MEIZU by lazy { Build.MANUFACTURER.equals("meizu", ignoreCase = true) }

/**
 * Reads the long written by putDouble and reinterprets its bits, so the round trip is exact,
 * including NaN payloads; the default is encoded the same way so a missing key returns def
 * unchanged.
 */
fun SharedPreferences.getDouble(key: String, def: Double): Double
        = java.lang.Double.longBitsToDouble(getLong(key, java.lang.Double.doubleToRawLongBits(def)))

/**
 * Returns the distance in meters as computed by Location.distanceTo; the empty provider strings
 * only satisfy the Location constructor.
 */
fun LatLng.distanceBetween(latLng: LatLng): Float {
    val start = Location("")
    start.setLatitude(latitude)
    start.setLongitude(longitude)
    val end = Location("")
    end.setLatitude(latLng.latitude)
    end.setLongitude(latLng.longitude)
    return start.distanceTo(end)
}

fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor
        = putLong(key, java.lang.Double.doubleToRawLongBits(value))!!

/**
 * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap; below API 21 it is
 * wrapped and mutated so drawing does not change the shared cached drawable.
 */
@SuppressLint("RestrictedApi", "ObsoleteSdkInt")
fun Context.resourceToBitmap(resId: Int): Bitmap {
    var drawable = AppCompatDrawableManager.get().getDrawable(this, resId)
    if (Build.VERSION.SDK_INT < 21) {
        drawable = DrawableCompat.wrap(drawable).mutate()
    }
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)

    return bitmap
}

/**
 * Clips to a circle of radius width/2 centred on the bitmap, then draws a white ring inset by its
 * own stroke width; e.g. a 128 px bitmap gets a 2 px ring with radius 62. The radius uses width
 * only, so a non-square input is clipped by a circle sized to its width.
 */
fun Bitmap.toCircleBitmap(): Bitmap {
    val output = Bitmap.createBitmap(width,
            height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)

    val circle = Path()
    circle.addCircle(width/2f, height/2f, width/2f, Path.Direction.CCW)

    canvas.clipPath(circle)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    canvas.drawBitmap(this, Rect(0, 0, width, height),
            Rect(0, 0, width, height), Paint(Paint.ANTI_ALIAS_FLAG))

    paint.color = Color.WHITE
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = width / 64f

    canvas.drawCircle(width/2f, height/2f, width/2f - paint.strokeWidth, paint)

    return output
}

fun Bitmap.rotateBitmap(degrees: Float): Bitmap {
    val matrix = Matrix()
    matrix.reset()
    // Rotating about the centre, with createBitmap enlarging the output to the rotated bounds; a
    // 100x50 bitmap turned 90 degrees comes back 50x100.
    matrix.postRotate(degrees, width/2f, height/2f)
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Always produces a square, so a non-square input is stretched; filtering is off, giving
 * nearest-neighbour scaling.
 */
fun Bitmap.scaleBitmap(sizeInPix: Int): Bitmap {
    return Bitmap.createScaledBitmap(this, sizeInPix, sizeInPix, false)
}

/**
 * Opens the URI once only to read EXIF, and the stream is closed by use; any failure, including a
 * null stream, returns the receiver unchanged. When a transform applies, the receiver is recycled,
 * so callers must use only the returned bitmap.
 */
fun Bitmap.correctOrientation(ctx: Context, uri: Uri): Bitmap {
    var corrected = this
    try {
        Log.wtf("Exif", "started")
        val input = ctx.contentResolver.openInputStream(uri)
        val exif = input!!.use { ExifInterface(it) }
        Log.wtf("Got exif", exif.toString())
        corrected = rotateByExif(corrected, exif)
    } catch (e: Exception) {
        Log.wtf("Exif", e)
    }
    return corrected
}

/**
 * Builds one matrix per EXIF orientation, combining rotation with a horizontal mirror for the
 * flip, transpose and transverse cases; normal or unknown orientations return the input untouched
 * and nothing is recycled.
 */
private fun rotateByExif(bm: Bitmap, exif: ExifInterface): Bitmap {
    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
            matrix.setRotate(180f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        else -> return bm
    }
    val bmRotated = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
    // The source is recycled only after the transformed copy exists; from here on the input bitmap
    // is unusable.
    bm.recycle()
    return bmRotated
}

/**
 * Draws at the requested size, not the drawable's own; setBounds changes the drawable's bounds
 * permanently as a side effect.
 */
fun Drawable.drawableToBitmap(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, width, height)
    draw(canvas)

    return bitmap
}

/**
 * Reads the library's private "paint" field by reflection; if the field is missing, inaccessible
 * or of another type the result is null.
 */
fun RippleBackground.getRipplePaint(): Paint? {
    try {
        val field = RippleBackground::class.java.getDeclaredField("paint")
        field.isAccessible = true
        return field.get(this) as? Paint
    } catch (e: Exception) { }

    return null
}

/**
 * Keeps the newest fix by time across every provider; a SecurityException stops the scan but keeps
 * whatever was found before it.
 */
fun LocationManager.getBestLastKnownLocation(): Location? {
    var bestLocation: Location? = null

    try {
        for (provider in allProviders) {
            val location = getLastKnownLocation(provider)

            bestLocation = if (location != null && (bestLocation == null || bestLocation.time < location.time)) {
                location
            } else {
                bestLocation
            }
        }
    } catch (e: SecurityException) {}

    // The provider is overwritten so callers can tell a cached last-known fix from a live one.
    bestLocation?.provider = "lkl"

    return bestLocation
}

fun LatLng.toLocation(): Location {
    val location = Location("dummy")
    location.latitude = latitude
    location.longitude = longitude
    return location
}

/**
 * Holds exactly one entry; values of types not listed, such as Double or Float, yield an empty
 * Bundle.
 */
fun toBundle(pair: Pair<String, Any>): Bundle {
    val bundle = Bundle()

    when (pair.second) {
        is String -> bundle.putString(pair.first, pair.second as String)
        is Int -> bundle.putInt(pair.first, pair.second as Int)
        is Long -> bundle.putLong(pair.first, pair.second as Long)
        is Boolean -> bundle.putBoolean(pair.first, pair.second as Boolean)
        is Parcelable -> bundle.putParcelable(pair.first, pair.second as Parcelable)
    }

    return bundle
}

fun Location.toLatLng(): LatLng
        = LatLng(latitude, longitude)

fun FirebaseRemoteConfig.getRemoteValue(id: String): FirebaseRemoteConfigValue?
        = getValue(id)

/**
 * Splits an absolute value into degrees, minutes and rounded seconds; 12.5 gives 12,
 * floor(0.5*60)=30 and round(1800-1800)=0, i.e. "12º 30′ 0″". The sign is dropped here and
 * restored as a hemisphere letter by formatLatLng.
 */
private fun formatCoordinate(coordinate: Double): String {
    val degrees = floor(abs(coordinate)).toInt()
    val minutes = floor((abs(coordinate) - degrees) * 60).toInt()
    val seconds = ((abs(coordinate) - degrees) * 3600 - (minutes * 60)).roundToInt()

    return "${degrees}º $minutes′ $seconds″"
}

/**
 * Only the United States, Liberia and Myanmar count as non-metric; any other country code,
 * including an empty one, is metric.
 */
fun Locale.isMetric(): Boolean
        = !setOf("US", "LR", "MM").contains(country)

fun LatLng.formatLatLng(): String
        = "${formatCoordinate(latitude)} ${if (latitude < 0) "S" else "N"} ${formatCoordinate(longitude)} ${if (longitude < 0) "W" else "E"}"

/**
 * Input is always meters; non-metric locales convert at 3.28084, so 10 m prints "32.8 ft".
 * String.format uses the default locale, so the decimal separator may be a comma.
 */
fun formatDistance(meters: Float): String
        = if (Locale.getDefault().isMetric()) String.format("%.1f m", meters) else String.format("%.1f ft", meters * 3.28084f)

fun DataSnapshot.getChildValue(key: String): Any?
        = child(key).value

/**
 * Asks for a single geocoder result and its first address line; no result, a null list or any
 * geocoder error yields an empty string.
 */
fun Location.getAddressLine(ctx: Context): String
        = try {
    Geocoder(ctx, Locale.getDefault()).getFromLocation(latitude, longitude, 1)!![0].getAddressLine(0)
} catch (e: Exception) {
    Log.wtf("WTF", e)
    ""
}

/**
 * Returns null when KGL.appRef is null or yields nothing.
 */
fun getKglInstance(): KGL? = KGL.appRef?.get()

fun Activity.getKglFromActivity(): KGL
        = application as KGL

fun Fragment.getKglFromFragment(): KGL
        = activity.getKglFromActivity()

fun Service.getKglFromService(): KGL
        = application as KGL

/**
 * Checks from most to least direct: the context itself, its Activity or Service application, then
 * applicationContext; the last fallback throws if KGL.appRef or its referent is null.
 */
fun Context.getKglFromContext(): KGL
    = when {
        this is KGL -> this
        this is Activity -> getKglFromActivity()
        this is Service -> getKglFromService()
        applicationContext is KGL -> applicationContext as KGL
        else -> KGL.appRef!!.get()!!
    }

fun String.escapeJson(): String {
    val sb = StringBuffer()
    for (i in 0 until length) {
        val ch = get(i)
        when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '/' -> sb.append("\\/")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> {
                if (ch in '\u0000'..'\u001F' || ch in '\u007F'..'\u009F' || ch in '\u2000'..'\u20FF') {
                    val hex = Integer.toHexString(ch.toInt())
                    sb.append("\\u")
                    for (k in 0 until 4 - hex.length) {
                        sb.append('0')
                    }
                    sb.append(hex.toUpperCase())
                } else {
                    sb.append(ch)
                }
            }
        }
    }

    return sb.toString()
}

fun Activity.showSnackbar(textRes: Int) {
    val rootView = findViewById<View>(android.R.id.content) as? ViewGroup
    // Anchors the snackbar to the first child of the content view; the call throws if that child
    // is missing.
    Snackbar.make(rootView?.getChildAt(0)!!, textRes, Snackbar.LENGTH_LONG).show()
}

@SuppressLint("PrivateResource")
fun Activity.getBackIcon(): Drawable
        = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)!!

/**
 * Compresses on a background thread as lossless-quality WEBP into cacheDir, overwriting any file
 * with that name; the bitmap must stay unrecycled until the task finishes.
 */
fun Context.saveBitmapToCache(name: String, bm: Bitmap) {
    doAsync {
        File(cacheDir, name).outputStream().buffered().use {
            bm.compress(Bitmap.CompressFormat.WEBP, 100, it)
        }
    }
}

/**
 * The value is sent as its toString() to both Firebase Analytics and OneSignal, so both see the
 * same text.
 */
fun Context.logUserProperty(name: String, value: Any) {
    getFirebaseAnalytics().setUserProperty(name, value.toString())
    OneSignal.sendTag(name, value.toString())
}

fun DialogInterface.dismissSafely() {
    try {
        dismiss()
    } catch (e: Exception) {

    }
}

/**
 * Dispatches on the runtime type of the value; a Double goes through putDouble and must be read
 * back with getDouble, and any unlisted type throws NotImplementedError before anything is
 * written.
 */
fun SharedPreferences.putPreference(arg: Pair<String, Any>) {
    val editor = edit()

    when {
        arg.second is Int -> editor.putInt(arg.first, arg.second as Int)
        arg.second is String -> editor.putString(arg.first, arg.second as String)
        arg.second is Boolean -> editor.putBoolean(arg.first, arg.second as Boolean)
        arg.second is Long -> editor.putLong(arg.first, arg.second as Long)
        arg.second is Double -> editor.putDouble(arg.first, arg.second as Double)
        arg.second is Float -> editor.putFloat(arg.first, arg.second as Float)
        else -> throw NotImplementedError("Extension not implemented for type ${arg.second::class.java}")
    }

    editor.apply()
    editor.commit()
}

/**
 * Vibrates for 100 ms, using the one-shot VibrationEffect API from Android O and the deprecated
 * duration call before it.
 */
fun Vibrator.vibrateShort() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        @Suppress("DEPRECATION")
        vibrate(100)
    } else {
        vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

/**
 * Null drawable slots are skipped; SRC_ATOP recolours each drawable's opaque pixels while keeping
 * its alpha.
 */
fun Button.tintCompoundDrawables(tint: Int) = compoundDrawables
        .filterNotNull()
        .forEach { it.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP) }

// Writes a value first, then reads the query once while it is kept synced.
fun Query.readOnce(body: (DataSnapshot?) -> Unit) {
    ref.keepSynced(true)
    // The single-value listener is attached only inside the write's completion callback, whose
    // error argument is ignored, so the read is issued after the write is acknowledged or
    // rejected.
    ref.child("0").setValue("0", DatabaseReference.CompletionListener { _, _ ->
        keepSynced(true)
        addListenerForSingleValueEvent(OnceValueListener(this, body))
        // This clears sync on the parent ref right after attaching; sync on the query itself stays
        // on until OnceValueListener clears it.
        ref.keepSynced(false)
    })
}

/**
 * Overwrites target; both streams are closed even when copying fails, and the IOException
 * propagates.
 */
@Throws(IOException::class)
fun File.copyFile(target: File) {
    FileInputStream(this).use { input ->
        FileOutputStream(target).use { output ->
            input.copyTo(output)
        }
    }
}

/**
 * A null receiver logs nothing.
 */
fun Throwable?.logError() {
    this?.let { Log.w("¯\\_(ツ)_/¯", it) }
}

fun Context.hasPermission(permission: String): Boolean {
    val res = ContextCompat.checkSelfPermission(this, permission)

    return res == PackageManager.PERMISSION_GRANTED
}

/**
 * With no map controller the zoom counts as 0, so the result is false.
 */
fun MainActivity.isZoomAboveThreshold()
        = (mapController?.zoom ?: 0f) > 5f

/**
 * The smaller display side, so the value does not change with orientation.
 */
fun Activity.getMinScreenSize(): Int {
    val size = Point()
    windowManager.defaultDisplay.getSize(size)
    return min(size.x, size.y)
}

fun Bitmap.toBitmapDrawable()
    = BitmapDrawable(this)

/**
 * Defaults from the XML resource are set once, on first access, before any fetched value is
 * activated.
 */
val remConf: FirebaseRemoteConfig by lazy {
    val remoteConfig = FirebaseRemoteConfig.getInstance()!!
    remoteConfig.setDefaults(R.xml.remote_config_defaults)
    remoteConfig
}

/** The fetch; listeners added to it run after the fetched values took effect. */
fun fetchRemoteConfig(): com.google.android.gms.tasks.Task<Void> =
    remConf.run {
        // The cache interval is itself a remote config value, so the first fetch uses the XML
        // default; the !! throws if no value object is returned.
        fetch(getRemoteValue("remote_config_fetch_interval")!!.asLong()).addOnSuccessListener {
            remConf.activateFetched()
        }
    }

fun Activity.getMaxScreenSize(): Int {
    val size = Point()
    windowManager.defaultDisplay.getSize(size)

    return max(size.x, size.y)
}

/**
 * Returns the charge as a rounded percentage, negated while charging; level 45 of scale 50 gives
 * round(4500/50.0)=90, or -90 when charging. A charging battery at 0% still returns 0. Null means
 * the sticky broadcast or its extras were missing.
 */
fun Context.getBatteryLevel(): Int? {
    val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    return batteryStatus?.let { intent ->
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level == -1 || scale == -1) {
            null
        } else {
            val percentage = ((level * 100).toFloat() / scale).roundToInt()

            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

            if (status == BatteryManager.BATTERY_STATUS_CHARGING) -percentage else percentage
        }
    }
}

/**
 * Asks for both high-accuracy and balanced location modes; when the device settings can be fixed,
 * the system dialog reports back through onActivityResult with requestCode, and other failures are
 * dropped.
 */
fun Activity.requestLocationSettings(requestCode: Int) {
    val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
            .addLocationRequest(LocationRequest().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY))

    LocationServices.getSettingsClient(this as Context)
            .checkLocationSettings(builder.build())
            .addOnCompleteListener { it.isSuccessful }
            .addOnFailureListener {

                (it as ApiException).run {
                    if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            (it as? ResolvableApiException)?.startResolutionForResult(this@requestLocationSettings, requestCode)
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
}

/**
 * A package that is not installed counts as disabled.
 */
fun Context.isPackageEnabled(packageName: String): Boolean {
    try {
        val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
        if (applicationInfo != null) {
            return applicationInfo.enabled
        }
    } catch (e: PackageManager.NameNotFoundException) {}
    return false
}

fun Context.getFirebaseAnalytics(): FirebaseAnalytics
        = FirebaseAnalytics.getInstance(this)!!

fun Context.sendFeedbackEmail() {
    val kgl = getKglFromContext()

    // trimMargin strips everything up to each "|", and the leading blank lines leave room for the
    // user to type above the diagnostic block.
    val feedbackBody = """
        |
        |
        |
        |
        |======================
        |Please, DON'T delete this data.
        |This will help us to solve your problem.
        |======================
        |Family ID: ${kgl.familyKey}
        |User ID: ${kgl.userId}
        |App version: 4.4.4-arm
        |API level: ${Build.VERSION.SDK_INT}
        |Device: ${Build.DEVICE}
        |Model: ${Build.MODEL}
        |Product: ${Build.PRODUCT}""".trimMargin()

    try {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; any exception while
        // starting it shows the no-email-client toast.
        Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@feedback.example", null)).apply {
            putExtra(Intent.EXTRA_SUBJECT, if (KGL.isPremium) "Feedback (Premium)" else "Feedback")
            putExtra(Intent.EXTRA_TEXT, feedbackBody)
            startActivity(Intent.createChooser(this, "Contact us"))
        }
    } catch (e: Exception) {
        Toast.makeText(this, R.string.error_no_email_client, Toast.LENGTH_SHORT).show()
    }
}

// The names and call forms the rest of the app uses for the helpers above.
val Context.kgl: KGL
    /**
     * The JVM name lets Java call this getter as kglOf.
     */
    @JvmName("kglOf") get() = getKglFromContext()

fun Context.getKgl(): KGL = getKglFromContext()

fun getRemoteConfig(): FirebaseRemoteConfig = remConf

operator fun FirebaseRemoteConfig.get(key: String): FirebaseRemoteConfigValue? = getRemoteValue(key)

/**
 * The default tag is "FirePig"; logging itself is delegated to LogHelper.
 */
fun Throwable.logThrowable(tag: String = "FirePig") = LogHelper.logThrowable(this, tag)

/**
 * The extension above compiles to the same static logThrowable(Throwable, String) signature, so
 * this overload needs a different JVM name.
 */
@JvmName("logThrowableOf")
fun logThrowable(throwable: Throwable, tag: String = "FirePig") = LogHelper.logThrowable(throwable, tag)

fun logFirebaseError(error: DatabaseError, tag: String = "FirePig") = LogHelper.logFirebaseError(error, tag)

fun Activity.getScreenWidth(): Int {
    val size = Point()
    windowManager.defaultDisplay.getSize(size)
    return size.x
}

/**
 * Runs this service in the foreground under an ongoing notification on [channel] that opens the main screen; [type]
 * is its foreground service type (API 29+).
 */
fun Service.startOngoingForeground(id: Int, channel: AppNotificationChannel, title: String, text: String, type: Int) {
    // id serves as both the PendingIntent request code and the notification id; FLAG_IMMUTABLE is
    // added only from API 23.
    val open = PendingIntent.getActivity(this, id, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
    // The channel's name is used as the notification channel id.
    val notification = android.support.v4.app.NotificationCompat.Builder(this, channel.name)
            .setSmallIcon(R.drawable.notif)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    // The foreground service type is passed only on API 29 and up; older versions use the
    // two-argument call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(id, notification, type)
    else startForeground(id, notification)
}
