/*
 * Runs the map-based zone editor: setZoneEditing(true) shows the editing controls, wires the save
 * and delete buttons, and updates a distance label from measureScreenRadius whenever the camera
 * settles. saveZone builds a Geozone from the camera target and the measured radius, pushes it
 * under the family's geofences node and records it in the local store, while removeZone deletes
 * the selected zone from the database, the map flags and the local store. The selection lives on
 * MainActivity (selectedGeozone, selectedId), so removeZone must run before setZoneEditing(false)
 * clears those fields. measureScreenRadius keeps two screen points in file-level state after its
 * first call.
 */
package com.norleren.gl.FrontEnd

import android.graphics.Color
import android.graphics.Point
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.v4.view.GravityCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatImageButton
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.droid.extensions.views.hideKeyboard
import com.droid.extensions.views.onClick
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.location.places.ui.PlaceSelectionListener
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.backend.ActionPush
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import com.norleren.gl.maps.MapProvider
import com.norleren.gl.model.Geozone
import com.norleren.gl.session.formatDistance
import com.norleren.gl.session.getKglFromActivity
import com.norleren.gl.session.getMaxScreenSize
import com.norleren.gl.session.getMinScreenSize
import com.norleren.gl.session.putPreference
import com.norleren.gl.session.showSnackbar
import com.norleren.gl.session.toLocation
import gl.kid.alert.R
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import java.util.Timer
import java.util.TimerTask

/**
 * Either blocks a new zone behind the premium dialog or saves the zone currently framed on the
 * map; when an existing zone is selected, it is replaced by a new entry rather than updated in
 * place.
 */
fun saveZone(activity: MainActivity) {
	(activity.findViewById<View>(android.R.id.content) as? ViewGroup)
			?.getChildAt(0)!!.hideKeyboard()
	// Without premium, only two zones may exist; editing an existing zone is still allowed past
	// that limit.
	if (activity.getKglFromActivity().geozones.values.size > 1 &&
			!KGL.isPremium && activity.selectedGeozone == null)
		UpgradePremiumDialog(R.string.explanation_premium_zones).show(
				activity.fragmentManager, "")
	else {
		val nameInput = activity.findViewById<EditText>(R.id.zone_name)
		val zoneName = nameInput.text.toString()
		// Only an empty name is rejected; a name of spaces passes this check and is saved.
		if (zoneName.length == 0) activity.showSnackbar(R.string.zone_name_alert)
		else {
			// The radius is whatever the screen spans now, floored at Geozone.minZoneSize: if the
			// screen measures 40 m and minZoneSize is larger, minZoneSize is saved instead.
			val zone = Geozone(zoneName, activity.mapController!!.cameraTarget,
					Math.max(measureScreenRadius(activity).toDouble(), Geozone.minZoneSize))
			// The zoom is clamped only after the radius was measured, so the saved radius reflects
			// the zoom level from before clamping.
			if (activity.mapController!!.zoom > 16.5f) activity.mapController!!.zoom = 16.5f
			if (zone.radius != 0.0) {
				// push() creates a new child key locally, so dbRef.key can be used by putZone
				// below before the write finishes; the map marker is added only once the write
				// succeeds.
				val dbRef = DatabaseManager.reference.child("families")
						.child(activity.getKglFromActivity().familyKey).child("geofences").push()
				dbRef.setValue(zone).addOnSuccessListener {
					activity.mapManager?.addZone(dbRef.key, zone)
				}
				// Editing an existing zone replaces it with the newly saved one
				if (activity.selectedGeozone != null) removeZone(activity)
				setZoneEditing(activity, false)
				activity.drawerListView.collapseGroup(1)
				ActionPush(201, zone.toString()).send()
				activity.getKglFromActivity().putZone(dbRef.key, zone)
				// Detaches the name field's focus listener once the zone has been saved.
				nameInput.onFocusChangeListener = null
				val konfetti: KonfettiView = activity.findViewById(R.id.viewKonfetti)
				konfetti.build()
						.addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
						.setDirection(0.0, 359.0)
						.setSpeed(1f, 5f)
						.setFadeOutEnabled(true)
						.setTimeToLive(2000L)
						.addShapes(Shape.RECT, Shape.CIRCLE)
						.addSizes(Size(12))
						.setPosition(konfetti.width / 2f, konfetti.height / 2f)
						.burst(300)
			}
		}
	}
}

/**
 * Enters or leaves zone editing; entering wires the buttons and live radius label, and leaving
 * restores the normal map view and clears the current selection.
 */
fun setZoneEditing(activity: MainActivity, editing: Boolean) {
	activity.selectionMode = editing
	if (editing) {
		// The pinch-zoom hint is shown only the first time editing is ever entered, because the
		// flag is stored as false right away.
		if (PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("firstZoneAdding", true)) {
			PreferenceManager.getDefaultSharedPreferences(activity)
					.putPreference("firstZoneAdding" to false)
			val dialog = PinchZoomDialog()
			dialog.show(activity.fragmentManager, "")
			// The timer ends its thread once its one task has run.
			val timer = Timer()
			timer.schedule(object : TimerTask() {
				override fun run() {
					timer.cancel()
					// TimerTask runs on a background thread, so the dismissal is posted to the UI
					// thread; the isAdded check skips a dialog the user already closed, and state
					// loss is allowed in case the activity has saved its state within the 4
					// seconds.
					activity.runOnUiThread { if (dialog.isAdded) dialog.dismissAllowingStateLoss() }
				}
			}, 4000)
		}
		val utils: View = activity.findViewById(R.id.zone_utils)
		setupPlaceSearch(activity)
		// The click handlers are assigned again each time editing starts, so the newest listener
		// always replaces the previous one.
		utils.findViewById<View>(R.id.fab).onClick {
			saveZone(activity)
		}
		utils.findViewById<View>(R.id.fab2).onClick {
			confirmZoneDelete(activity)
		}
		utils.visibility = View.VISIBLE
		utils.minimumHeight = activity.getMaxScreenSize()
		utils.minimumWidth = activity.getMinScreenSize()
		val zoneName = activity.findViewById<TextView>(R.id.zone_name)
		zoneName.text = activity.selectedGeozone?.name ?: ""
		activity.drawer.closeDrawer(GravityCompat.START)
		val metersText = activity.findViewById<TextView>(R.id.meters_view)
		metersText.visibility = View.VISIBLE
		// The callback runs on every camera idle; a radius under 75 m is shown in red, for example
		// 60 m is red and 120 m is white.
		activity.mapController!!.cameraIdleCallback = {
			val meters = measureScreenRadius(activity)
			metersText.text = formatDistance(meters)
			metersText.setTextColor(if (meters < 75f) Color.RED else Color.WHITE)
		}
		// While editing, zoom cannot go in past 16.5, matching the clamp applied when saving.
		activity.mapController!!.setMaxZoom(16.5f)
		activity.zoomVisible = true
		activity.familyBar.visibility = View.GONE
		(utils.findViewById<View>(R.id.fab2) as FloatingActionButton).visibility =
				if (activity.selectedGeozone != null) View.VISIBLE else View.GONE

		// Gives a first reading 400 ms after entering editing, even if the camera never goes idle.
		utils.postDelayed({
			metersText.text = formatDistance(measureScreenRadius(activity))
		}, 400)
	} else {
		val utils = activity.findViewById<ViewGroup>(R.id.zone_utils)
		utils.visibility = View.GONE
		activity.familyBar.visibility = View.VISIBLE
		(activity.findViewById<View>(android.R.id.content) as? ViewGroup)
				?.getChildAt(0)!!.hideKeyboard()
		// On exit the map is fitted back to the family members' locations.
		activity.mapController?.zoomToFit(activity.memberLocations)
		// Leaving editing restores a maximum zoom of 20.
		activity.mapController?.setMaxZoom(20f)
		activity.zoomVisible = UserData.zoomControls
		// Sets the selected zone's flagSelected to true, then clears the selection so the next
		// edit starts with no zone chosen.
		if (activity.selectedGeozone != null) {
			activity.mapManager?.zoneFlags()?.get(activity.selectedId)?.flagSelected =
					true
			activity.selectedGeozone = null
			activity.selectedId = null
		}
	}
}

/**
 * A y of 0 marks the points as not yet computed; once set they are reused by every later call.
 */
private var centerPoint = Point()
private var anchorPoint = Point()

/**
 * Converts two screen points, both on the same row, to map coordinates and returns the ground
 * distance between them in meters. They lie dip(150)/2 apart horizontally: with a minimum screen
 * size of 1080 px and dip(150) = 450 px, the anchor x is 315 and the centre x is 540, a 225 px
 * gap.
 */
fun measureScreenRadius(activity: MainActivity): Float {
	// Both screen points are computed once, on the vertical middle of the map view
	if (centerPoint.y == 0) {
		val offset = activity.dip(150)
		val mapView = if (activity.mapController!!.provider == MapProvider.GOOGLE)
			activity.googleMapFragment!!.view
		else
			activity.findViewById<View>(R.id.yandex_map)
		val mapY = (mapView.y + mapView.height) / 2
		anchorPoint = Point((activity.getMinScreenSize() - offset) / 2, mapY.toInt())
		centerPoint = Point(activity.getMinScreenSize() / 2, anchorPoint.y)
	}
	val refCenter = activity.mapController!!.fromScreenPoint(centerPoint).toLocation()
	val refAnchor = activity.mapController!!.fromScreenPoint(anchorPoint).toLocation()
	return refCenter.distanceTo(refAnchor)
}

/**
 * Requires selectedId to be set; it removes the zone from the database, the map flags and the
 * local store, then clears the selection.
 */
fun removeZone(activity: MainActivity) {
	DatabaseManager.reference.child("families")
			.child(activity.getKglFromActivity().familyKey)
			.child("geofences").child(activity.selectedId).removeValue()
	activity.mapManager?.zoneFlags()?.get(activity.selectedId)?.remove()
	activity.getKglFromActivity().removeZone(activity.selectedId!!)
	ActionPush(202, activity.selectedId!!).send()
	activity.selectedGeozone = null
	activity.selectedId = null
}

/**
 * Asks for confirmation; "yes" deletes the selected zone and then leaves editing, in that order,
 * so removeZone still sees the selection, while "no" only closes the dialog.
 */
fun confirmZoneDelete(activity: MainActivity) {
	activity.alert {
		titleResource = R.string.title_zone_delete
		message = activity.resources.getString(R.string.text_zone_delete,
				activity.selectedGeozone?.name)
		positiveButton(android.R.string.yes) {
			removeZone(activity)
			setZoneEditing(activity, false)
		}
		negativeButton(android.R.string.no) {}
	}.show()
}

/**
 * Restyles the place autocomplete widget in white and pans the map to a chosen place; if the
 * fragment cannot be found, only a log entry is written and search stays unwired.
 */
fun setupPlaceSearch(activity: MainActivity) {
	val searchBox: AppCompatEditText?
	val autocompleteFragment =
			activity.fragmentManager.findFragmentById(R.id.place_autocomplete_fragment)
					as? PlaceAutocompleteFragment

	if (autocompleteFragment == null) {
		Log.wtf(")=", "Fragment is null")
	} else {
		val button = autocompleteFragment.view
				?.findViewById<AppCompatImageButton>(R.id.place_autocomplete_search_button)
		button?.setColorFilter(Color.WHITE)

		autocompleteFragment.view?.findViewById<AppCompatImageButton>(R.id.place_autocomplete_clear_button)
				?.setColorFilter(Color.WHITE)
		searchBox = autocompleteFragment.view?.findViewById(R.id.place_autocomplete_search_input)
		searchBox?.setTextColor(Color.WHITE)

		autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
			override fun onError(p0: Status) {
				Log.wtf("Some error", p0.statusMessage)
			}

			override fun onPlaceSelected(p0: Place) {
				activity.mapController?.panTo(p0.latLng)
				(activity.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
						?.hideKeyboard()
				// Reapplies the white text colour once a place is chosen.
				searchBox?.setTextColor(Color.WHITE)
			}
		})
	}
}
