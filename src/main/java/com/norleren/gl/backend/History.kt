package com.norleren.gl.backend

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.text.format.DateUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.maps.MapController
import com.norleren.gl.maps.Overlay
import com.norleren.gl.maps.Pointer
import com.norleren.gl.maps.TimedLatLng
import com.norleren.gl.session.getKglFromActivity
import com.norleren.gl.session.getKglFromContext
import gl.kid.alert.R
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

/*
 * Location history: history/<familyKey>/<userId>/<time ms> = {lat, lng, acc}, one child per
 * recorded fix, keyed by the fix time so one day is a key range.
 */

private val DAY = TimeUnit.DAYS.toMillis(1)
/** A fix closer than this to the last recorded one, and sooner than MIN_GAP, is not recorded. */
private const val MIN_DISTANCE = 10f
private val MIN_GAP = TimeUnit.MINUTES.toMillis(5)

private var lastRecorded: Location? = null

/**
 * Recording runs while the user keeps it on and shares the location, with premium or within 7
 * days of the last use (UserData.historyLastUsed, the family's "hls" stamp).
 */
fun historyRecordingOn(): Boolean = UserData.recordHistory && UserData.isLocationSharingOn &&
        (KGL.isPremiumActive || System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) < UserData.historyLastUsed)

/** Adds the fix to the current user's history, when recording is on. */
fun recordLocation(ctx: Context, location: Location) {
    if (!historyRecordingOn()) return
    val kgl = ctx.getKglFromContext()
    val uid = kgl.userId
    if (uid.isEmpty() || kgl.familyState < 0) return
    val fixTime = if (location.time > 0) location.time else System.currentTimeMillis()
    val last = lastRecorded
    if (last != null && fixTime - last.time < MIN_GAP &&
            location.distanceTo(last) < Math.max(MIN_DISTANCE, location.accuracy)) return
    lastRecorded = Location(location).apply { time = fixTime }
    DatabaseManager.reference.child("history").child(kgl.familyKey).child(uid).child(fixTime.toString())
            .setValue(mapOf(
                    "lat" to location.latitude,
                    "lng" to location.longitude,
                    "acc" to location.accuracy.toDouble()))
}

/** Midnight (local time) that starts the day of the given time. */
private fun startOfDay(time: Long): Long {
    val c = Calendar.getInstance().apply { timeInMillis = time }
    return GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).timeInMillis
}

/** What the map shows of the last history asked for; replaced by the next one. */
private object HistoryView {
    var request = 0
    val overlays = ArrayList<Overlay>()
    var pointer: Pointer? = null
    var strip: WeakReference<View>? = null
    var controller: MapController? = null

    fun clear() {
        for (overlay in overlays) overlay.remove()
        overlays.clear()
        pointer = null
        controller?.setMemberSelectCallback(null)
        controller = null
        strip?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        strip = null
    }

    fun pointAt(controller: MapController, position: LatLng) {
        val current = pointer
        if (current != null) current.setPosition(position)
        else pointer = controller.addPointer(position).also { overlays.add(it) }
    }
}

/** Same as ma.showHistory(id, date): DatePickerFragment's call form. */
@JvmName("showHistoryOf")
fun showHistory(ma: MainActivity, id: String, date: Long) = ma.showHistory(id, date)

/**
 * Draws member id's history for the day that starts at date (local midnight; today by default):
 * a marker per fix, the route between them, and a timeline strip at the bottom of the screen that
 * moves a pointer along the route. Tapping a fix shows its time; the strip's close button ends
 * the history view.
 */
fun MainActivity.showHistory(id: String, date: Long = startOfDay(System.currentTimeMillis())) {
    HistoryView.clear()
    val request = ++HistoryView.request
    val activity = WeakReference(this)
    val from = date
    val to = date + DAY - 1
    DatabaseManager.reference.child("history").child(getKglFromActivity().familyKey).child(id)
            .orderByKey().startAt(from.toString()).endAt(to.toString())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    val ma = activity.get() ?: return
                    if (request != HistoryView.request || snapshot == null) return
                    ma.drawHistory(snapshot, from, to)
                }

                override fun onCancelled(error: DatabaseError?) {
                    val ma = activity.get() ?: return
                    Toast.makeText(ma, R.string.history_load_failed, Toast.LENGTH_SHORT).show()
                }
            })
}

private fun MainActivity.drawHistory(snapshot: DataSnapshot, from: Long, to: Long) {
    val controller = mapController ?: return
    val points = ArrayList<TimedLatLng>()
    for (child in snapshot.children) {
        val time = child.key?.toLongOrNull() ?: continue
        if (time < from || time > to) continue
        val lat = (child.child("lat").value as? Number)?.toDouble() ?: continue
        val lng = (child.child("lng").value as? Number)?.toDouble() ?: continue
        points.add(controller.addHistoryMarker(LatLng(lat, lng), time))
    }
    if (points.isEmpty()) {
        Toast.makeText(this, R.string.history_empty, Toast.LENGTH_SHORT).show()
        return
    }
    points.sortBy { it.time }
    HistoryView.controller = controller
    HistoryView.overlays.addAll(points)
    for (i in 1 until points.size) HistoryView.overlays.add(controller.addRoute(points[i - 1], points[i]))
    controller.zoomToFit(points.map { it.position })
    controller.setMemberSelectCallback { point: TimedLatLng ->
        HistoryView.pointAt(controller, point.position)
        Toast.makeText(this, DateUtils.formatDateTime(this, point.time,
                DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE), Toast.LENGTH_SHORT).show()
    }
    showTimeline(controller, points)
}

/** The timeline strip (PointsDrawable) with a close button, at the bottom of the content view. */
private fun MainActivity.showTimeline(controller: MapController, points: List<TimedLatLng>) {
    val content = findViewById<ViewGroup>(android.R.id.content) ?: return
    val density = resources.displayMetrics.density
    val height = (40 * density).toInt()
    val strip = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(Color.argb(160, 0, 0, 0))
    }
    val minTime = points.first().time
    val span = points.last().time - minTime
    val timeline = View(this)
    if (span > 0) timeline.background = PointsDrawable(points)
    timeline.setOnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            val time = minTime + (span * (event.x / v.width).coerceIn(0f, 1f)).toLong()
            val nearest = points.minByOrNull { Math.abs(it.time - time) }
            if (nearest != null) HistoryView.pointAt(controller, nearest.position)
        }
        true
    }
    strip.addView(timeline, LinearLayout.LayoutParams(0, height, 1f))
    val close = ImageView(this).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        setOnClickListener { HistoryView.clear() }
    }
    strip.addView(close, LinearLayout.LayoutParams(height, height))
    content.addView(strip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
    HistoryView.strip = WeakReference(strip)
}
