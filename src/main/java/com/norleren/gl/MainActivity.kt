package com.norleren.gl

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.support.v7.widget.TooltipCompat
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.FrontEnd.AnchoredPopup
import com.norleren.gl.FrontEnd.DrawerListAdapter
import com.norleren.gl.FrontEnd.SubscriptionEndAlerter
import com.norleren.gl.FrontEnd.ZoneAddDialog
import com.norleren.gl.FrontEnd.addMemberView
import com.norleren.gl.FrontEnd.refreshButtonVisibility
import com.norleren.gl.FrontEnd.setZoneEditing
import com.norleren.gl.backend.Backend
import com.norleren.gl.backend.DatePickerFragment
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.backend.Requirement
import com.norleren.gl.backend.UserData
import com.norleren.gl.chat.ChatActivity
import com.norleren.gl.chat.ChatFragment
import com.norleren.gl.chat.ChatModeSwitcher
import com.norleren.gl.maps.MapController
import com.norleren.gl.maps.MapManager
import com.norleren.gl.maps.MapProvider
import com.norleren.gl.model.Family
import com.norleren.gl.model.Geozone
import com.norleren.gl.model.Member
import com.norleren.gl.session.getKglFromActivity
import com.norleren.gl.session.hasPermission
import com.norleren.gl.session.requestLocationSettings
import com.norleren.gl.session.toLatLng
import com.norleren.gl.walkietalkie.WalkieTalkieManager
import gl.kid.alert.R
import java.lang.ref.WeakReference

/**
 * The main screen: the family on the map (Google or Yandex, as chosen in the settings), the family
 * bar with the members' photos (FamilyLayout), the member popup (AnchoredPopup), the drawer
 * (DrawerListAdapter), zone editing (ZoneForm), the family chat shown in place (ChatModeSwitcher)
 * and the walkie-talkie button. While it lives, KGL.mainActivityRef points at it, so the app's
 * other parts can reach it (premium granted, settings changed, own location, requirements).
 *
 * As a Backend it follows the family: members added or removed show up in the family bar and on
 * the map, and each member's users/<id> record updates that member while the screen is started.
 *
 * Intent extras: "id" selects that member (notifications, the SHOW_MEMBER app shortcuts);
 * "resolution" asks for what the app is missing (the fix-me notification).
 */
class MainActivity : AppCompatActivity(), Backend {

    override lateinit var kgl: KGL
    override var isSyncing: Boolean = false

    /** Takes a member's stored record (users/<id>) into that family member. */
    override val listener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot?) {
            val id = snapshot?.key ?: return
            if (kgl.familyState != 0) return
            val member = kgl.family[id] ?: return
            val record = try {
                snapshot.getValue(Member::class.java)
            } catch (e: RuntimeException) {
                Log.w(TAG, "Unreadable record of $id", e)
                null
            } ?: return
            member.update(record)
            onMemberChanged(member)
        }

        override fun onCancelled(error: DatabaseError?) {
            Log.w(TAG, "Member records not readable: ${error?.message}")
        }
    }

    var mapManager: MapManager? = null
    var mapController: MapController? = null

    /** The member selected in the family bar (its marker is raised); the date picker shows this member's day. */
    var selectedMemberId: String? = null
        set(value) {
            field = value
            mapManager?.selectedId = value
            invalidateOptionsMenu()
        }
    var selectedGeozone: Geozone? = null
    var selectedId: String? = null
    /** True while a zone is added or edited (ZoneForm.setZoneEditing). */
    var selectionMode: Boolean = false

    /** Shows or hides the zoom buttons. */
    var zoomVisible: Boolean = true
        set(value) {
            field = value
            findViewById<View>(R.id.zoom_buttons)?.visibility = if (value) View.VISIBLE else View.GONE
        }

    lateinit var drawer: DrawerLayout
        private set
    lateinit var drawerListView: ExpandableListView
        private set
    lateinit var drawerToggle: ActionBarDrawerToggle
        private set
    lateinit var titleView: TextView
        private set
    lateinit var titleImage: View
        private set
    /** The family bar's row: control buttons and one column per member (FamilyLayout). */
    lateinit var familyView: LinearLayout
        private set
    /** The family bar's scrolling container. */
    lateinit var familyBar: View
        private set
    lateinit var walkieTalkie: RelativeLayout
        private set
    lateinit var chatFragment: ChatFragment
        private set
    lateinit var memberMenu: AnchoredPopup
        private set

    /** True between onStart and onStop. */
    var isStarted: Boolean = false
        private set

    private lateinit var drawerAdapter: DrawerListAdapter
    private lateinit var themeButton: ImageButton
    private lateinit var photoView: ImageView
    private var mapFragment: MapFragment? = null
    /** The member an intent asked for, shown once the map and the member are there. */
    private var requestedId: String? = null
    /** False until onCreate has built the screen (it finishes early without a family). */
    private var ready = false

    /**
     * The Google map's fragment, put into the inflated google_map container on first use; null
     * while the Yandex map is shown.
     */
    val googleMapFragment: MapFragment?
        get() {
            if (mapFragment == null && findViewById<View>(R.id.google_map) != null) {
                val restored = fragmentManager.findFragmentById(R.id.google_map) as? MapFragment
                mapFragment = restored ?: MapFragment().also {
                    fragmentManager.beginTransaction().add(R.id.google_map, it).commit()
                    fragmentManager.executePendingTransactions()
                }
            }
            return mapFragment
        }

    /** Where the user and the family members are (the ones with a known, shared place). */
    val memberLocations: List<LatLng>
        get() {
            val members = ArrayList<Member>()
            members.add(kgl.user)
            if (kgl.familyState == 0) {
                val ids = synchronized(kgl.family.ids) { ArrayList(kgl.family.ids) }
                for (id in ids) kgl.family[id]?.let { members.add(it) }
            }
            val points = ArrayList<LatLng>()
            for (member in members) {
                val location = member.location ?: continue
                if (member.invisible || location.latitude == 0.0) continue
                points.add(location.toLatLng())
            }
            return points
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kgl = getKglFromActivity()
        // Signed out or without a family: the launcher decides where to go.
        if (kgl.familyState != 0) {
            startActivity(Intent(this, SplashScreen::class.java))
            finish()
            return
        }
        KGL.mainActivityRef = WeakReference(this)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        titleView = findViewById(R.id.titleView)!!
        titleImage = findViewById(R.id.titleImage)!!
        photoView = findViewById(R.id.photo)!!
        photoView.setOnClickListener { startActivity(Intent(this, EditActivity::class.java)) }
        setName(kgl.user.name)
        familyView = findViewById(R.id.familyView)!!
        familyBar = findViewById(R.id.familyView2)!!
        walkieTalkie = findViewById(R.id.walkieTalkie)!!
        themeButton = findViewById(R.id.theme_button)!!
        themeButton.setOnClickListener { switchMapStyle() }
        zoomVisible = UserData.zoomControls

        drawer = findViewById(R.id.drawer_layout)!!
        drawerListView = findViewById(R.id.drawer_list)!!
        drawerAdapter = DrawerListAdapter(this)
        drawerListView.setAdapter(drawerAdapter)
        drawerToggle = object : ActionBarDrawerToggle(this@MainActivity, drawer, toolbar, R.string.drawer_open, R.string.drawer_close) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                drawerAdapter.startPremiumTimer()
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                drawerAdapter.stopPremiumTimer()
            }
        }
        drawer.addDrawerListener(drawerToggle)

        // The chat is added hidden, so ChatModeSwitcher can show it in place of the map.
        val restoredChat = fragmentManager.findFragmentByTag(CHAT_TAG) as? ChatFragment
        chatFragment = restoredChat ?: ChatFragment()
        val transaction = fragmentManager.beginTransaction()
        if (restoredChat == null) transaction.add(R.id.chat_container, chatFragment, CHAT_TAG)
        transaction.hide(chatFragment)
        // The place search of the zone form (ZoneForm.setupPlaceSearch finds it by this container).
        if (fragmentManager.findFragmentById(R.id.place_autocomplete_fragment) == null)
            transaction.add(R.id.place_autocomplete_fragment, PlaceAutocompleteFragment())
        transaction.commit()

        memberMenu = AnchoredPopup(this)
        setupWalkieTalkie()
        refreshButtonVisibility()
        syncFamilyBar()
        SubscriptionEndAlerter(this)
        // The family's member list is followed once, however often this screen is created.
        if (membersFollowed !== kgl.family) {
            membersFollowed = kgl.family
            Backend.fetchMembers(kgl, DatabaseErrorHandler())
        }
        requestedId = intent.getStringExtra(EXTRA_ID)
        ready = true

        val provider = MapProvider.values().firstOrNull { it.provider == UserData.mapsProvider } ?: MapProvider.GOOGLE
        provider.initMap(this)
        loadAvatar()
        if (intent.getBooleanExtra(EXTRA_RESOLUTION, false)) resolveRequirements()
        else if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSIONS)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (ready) drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (ready) drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!ready) return
        intent.getStringExtra(EXTRA_ID)?.let {
            requestedId = it
            showRequestedMember()
        }
        if (intent.getBooleanExtra(EXTRA_RESOLUTION, false)) resolveRequirements()
    }

    override fun onStart() {
        super.onStart()
        if (!ready) return
        isStarted = true
        // The family's records are followed while the screen is started.
        initialize()
        if (drawer.isDrawerOpen(GravityCompat.START)) drawerAdapter.startPremiumTimer()
        showWalkieTalkie()
        updatePermissionItem()
    }

    override fun onResume() {
        super.onResume()
        if (ready && chatShowing()) ChatActivity.isVisible = true
    }

    override fun onPause() {
        if (ready && chatShowing()) ChatActivity.isVisible = false
        super.onPause()
    }

    override fun onStop() {
        if (ready) {
            isStarted = false
            dispose()
            drawerAdapter.stopPremiumTimer()
            WalkieTalkieManager.stopTalking()
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (ready) {
            if (memberMenu.isShowing) memberMenu.dismiss()
            if (KGL.mainActivityRef?.get() === this) KGL.mainActivityRef = null
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (!ready) {
            super.onBackPressed()
            return
        }
        when {
            drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
            chatShowing() -> ChatModeSwitcher.hideFamilyChat(this)
            selectionMode -> setZoneEditing(this, false)
            memberMenu.isShowing -> memberMenu.dismiss()
            else -> super.onBackPressed()
        }
    }

    /** With "zoom with volume keys" on, the volume keys zoom the map (not while the chat shows). */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val controller = mapController
        if (ready && UserData.zoomVolume && controller != null && !chatShowing()) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    ZoomInListener(controller).onClick(null)
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    ZoomOutListener(controller).onClick(null)
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, ITEM_HISTORY_DAY, Menu.NONE, R.string.button_balance).apply {
            setIcon(R.drawable.ic_history_map)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        menu.add(Menu.NONE, ITEM_FIX_ME, Menu.NONE, R.string.notif_fix_me).apply {
            setIcon(R.drawable.ic_report_problem_black_24dp)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The chat, while shown, replaces these items with its own.
        menu.findItem(ITEM_HISTORY_DAY)?.isVisible = selectedMemberId != null
        menu.findItem(ITEM_FIX_ME)?.isVisible = Requirement.getUnmetMask() != 0
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (ready && drawerToggle.onOptionsItemSelected(item)) return true
        return when (item.itemId) {
            ITEM_FIX_ME -> {
                resolveRequirements()
                true
            }
            ITEM_HISTORY_DAY -> {
                pickHistoryDay()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSIONS -> {
                // Tracking and the geofences start once the location permission is there.
                if (Requirement.PERMISSION.isMet(this)) Requirement.PERMISSION.enforce(this)
                // The rest of what is missing (settings) is asked next; permissions are not asked again.
                resolveRequirements(false)
            }
            REQUEST_MICROPHONE -> Requirement.MICROPHONE.isMet(this)
        }
        updatePermissionItem()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (Requirement.PROVIDER.isMet(this)) Requirement.PROVIDER.enforce(this)
            Requirement.GPS.isMet(this)
            updatePermissionItem()
        }
    }

    // ---- called by the app's other parts ----

    /** Premium state changed: the drawer rows, the family bar's walkie-talkie switches and button follow it. */
    fun onPremiumGranted() {
        runOnUiThread {
            if (!ready || isFinishing) return@runOnUiThread
            drawerAdapter.notifyDataSetChanged()
            if (KGL.isPremiumActive) drawerAdapter.stopPremiumTimer()
            familyView.removeAllViews()
            refreshButtonVisibility()
            syncFamilyBar()
            showWalkieTalkie()
        }
    }

    /** The settings' "zoom buttons on the map". */
    fun onScreenZoom(show: Boolean) {
        zoomVisible = show
    }

    /** The user's own name, shown as the label of the own photo in the toolbar. */
    fun setName(name: String) {
        photoView.contentDescription = name
        TooltipCompat.setTooltipText(photoView, name)
    }

    /** Shows the user's own photo again (toolbar and own marker), read afresh from disk or storage. */
    fun loadAvatar() {
        val id = kgl.userId
        if (id.isEmpty()) return
        MemberPhoto(id, this).loadBitmap({ drawable ->
            runOnUiThread {
                if (!isFinishing) {
                    photoView.setImageDrawable(drawable)
                    photoView.post(PhotoLoader(this))
                }
            }
        }, true)
    }

    /** Runs once the map controller is set (MapProvider, MapReadyListener). */
    fun setupMap() {
        val controller = mapController ?: return
        if (!ready || isFinishing) return
        val manager = MapManager(this, controller)
        manager.selectedId = selectedMemberId
        mapManager = manager
        controller.setMapClickCallback { onMapClick() }
        controller.setMarkerSelectCallback { key: String? -> onZoneFlagSelected(key) }
        findViewById<View>(R.id.zoom_in)!!.setOnClickListener(ZoomInListener(controller))
        findViewById<View>(R.id.zoom_out)!!.setOnClickListener(ZoomOutListener(controller))
        findViewById<View>(R.id.locate)!!.setOnClickListener(LocateListener(controller))
        updateThemeIcon(UserData.theme)
        controller.zoomToFit(memberLocations)
        showRequestedMember()
        // A parent whose family has no places yet is asked to add the first one.
        if (!kgl.user.role && kgl.geozones.isEmpty() && fragmentManager.findFragmentByTag(ZONE_ADD_TAG) == null)
            ZoneAddDialog().show(fragmentManager, ZONE_ADD_TAG)
    }

    /** Applies map style [theme] (0 day, 1 night, 2 satellite) and shows its icon on the theme button. */
    fun updateThemeIcon(theme: Int) {
        val controller = mapController ?: return
        themeButton.setImageResource(controller.applyMapStyle(this, theme))
    }

    /** "See all": the camera takes in every member with a known place; the selection ends. */
    fun showAllMembers() {
        onMapClick()
        mapController?.zoomToFit(memberLocations)
    }

    /** The user's own place changed (GPSControl). */
    fun updateUser(member: Member) {
        mapManager?.update(member)
    }

    /** The requirements' state changed: the fix-me item shows while something is missing. */
    fun updatePermissionItem() {
        runOnUiThread { invalidateOptionsMenu() }
    }

    // ---- Backend: the family's members ----

    override fun onMemberAdded(m: Member) = onFamilyChanged()

    override fun onMemberRemoved(m: Member) = onFamilyChanged()

    override fun onMemberIdRemoved(id: String) = onFamilyChanged()

    override fun onMemberChanged(m: Member) {
        runOnUiThread { if (ready && !isFinishing) mapManager?.update(m) }
    }

    private fun onFamilyChanged() {
        runOnUiThread {
            if (!ready || isFinishing) return@runOnUiThread
            syncFamilyBar()
            mapManager?.let { MapManager.refresh(it) }
            showRequestedMember()
        }
    }

    /** Brings the family bar in line with the family: gone members leave it, new ones join its end. */
    private fun syncFamilyBar() {
        if (kgl.familyState != 0) return
        val ids = synchronized(kgl.family.ids) { ArrayList(kgl.family.ids) }
        for (i in familyView.childCount - 1 downTo 0) {
            val tag = familyView.getChildAt(i).tag as? String ?: continue
            if (!tag.startsWith("_")) continue
            val id = tag.substring(1)
            if (id in ids) continue
            familyView.removeViewAt(i)
            if (selectedMemberId == id) selectedMemberId = null
            if (memberMenu.isShowing && memberMenu.m.id == id) memberMenu.dismiss()
        }
        for (id in ids) addMemberView(kgl.family[id])
        refreshButtonVisibility()
    }

    private fun showRequestedMember() {
        val id = requestedId ?: return
        if (mapManager == null) return
        // The member may still be on its way from the database; the next family change tries again.
        val member = kgl.family[id] ?: return
        requestedId = null
        // The popup needs the window, which is there once the screen is laid out.
        window.decorView.post { if (!isFinishing) selectMember(member) }
    }

    private fun selectMember(member: Member) {
        val id = member.id ?: return
        val bubbles = mapManager?.getBubbleMap()
        selectedMemberId?.let { if (it != id) bubbles?.get(it)?.bringToFront(0f) }
        selectedMemberId = id
        bubbles?.get(id)?.bringToFront(999f)
        val location = member.location
        if (location != null && !member.invisible) mapController?.centerOn(location.toLatLng())
        memberMenu.showFor(member)
    }

    private fun onMapClick() {
        if (memberMenu.isShowing) memberMenu.dismiss()
        selectedMemberId?.let { mapManager?.getBubbleMap()?.get(it)?.bringToFront(0f) }
        selectedMemberId = null
    }

    /** A zone's flag was picked (dragged): parents edit that zone. */
    private fun onZoneFlagSelected(key: String?) {
        if (key == null || kgl.user.role) return
        val zone = kgl.geozones[key] ?: return
        if (selectionMode) setZoneEditing(this, false)
        selectedId = key
        selectedGeozone = zone
        mapController?.panTo(zone.center)
        setZoneEditing(this, true)
    }

    /** The theme button: day, night, satellite in turn. */
    private fun switchMapStyle() {
        UserData.theme = (UserData.theme + 1) % MAP_STYLES
        updateThemeIcon(UserData.theme)
    }

    private fun pickHistoryDay() {
        val member = selectedMemberId?.let { kgl.family[it] } ?: return
        if (member.historyOn == 0)
            Toast.makeText(this, getString(R.string.history_disabled, member.name), Toast.LENGTH_SHORT).show()
        else
            DatePickerFragment().show(fragmentManager, HISTORY_DAY_TAG)
    }

    private fun chatShowing(): Boolean = chatFragment.isAdded && !chatFragment.isHidden

    // ---- walkie-talkie: push to talk ----

    private fun setupWalkieTalkie() {
        val button = ImageButton(this)
        button.setImageResource(R.drawable.ic_microphone)
        button.contentDescription = getString(R.string.label_walkie_talkie)
        button.setOnTouchListener { view, event -> onTalkTouch(view, event) }
        walkieTalkie.addView(button)
        showWalkieTalkie()
    }

    private fun showWalkieTalkie() {
        walkieTalkie.visibility = if (UserData.wtEnabled && KGL.isPremium && !chatShowing()) View.VISIBLE else View.GONE
    }

    private fun onTalkTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
                if (!hasPermission(Manifest.permission.RECORD_AUDIO))
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
                else
                    view.isPressed = WalkieTalkieManager.startTalking(this)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (view.isPressed) WalkieTalkieManager.stopTalking()
                view.isPressed = false
            }
        }
        return true
    }

    // ---- what the app is missing ----

    private fun isFlagged(requirement: Requirement): Boolean =
            Requirement.getUnmetMask() and (1 shl requirement.ordinal) != 0

    /**
     * Asks for one missing thing at a time: the permissions first (location always, storage and
     * microphone when flagged), then the location settings, Wi-Fi scanning, the battery
     * optimisation exception. The fix-me item stays until all are there.
     */
    private fun resolveRequirements(askPermissions: Boolean = true) {
        val wanted = ArrayList<String>()
        if (askPermissions) {
            if (!Requirement.PERMISSION.isMet(this)) wanted.add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (isFlagged(Requirement.STORAGE) && !Requirement.STORAGE.isMet(this)) wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (isFlagged(Requirement.MICROPHONE) && !Requirement.MICROPHONE.isMet(this)) wanted.add(Manifest.permission.RECORD_AUDIO)
        }
        when {
            wanted.isNotEmpty() -> ActivityCompat.requestPermissions(this, wanted.toTypedArray(), REQUEST_PERMISSIONS)
            !Requirement.PROVIDER.isMet(this) || !Requirement.GPS.isMet(this) -> requestLocationSettings(REQUEST_LOCATION_SETTINGS)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !Requirement.WIFI.isMet(this) ->
                openSettings(Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE))
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Requirement.WHITE_LIST.isMet(this) ->
                openSettings(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        updatePermissionItem()
    }

    private fun openSettings(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No settings screen for ${intent.action}", e)
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val EXTRA_ID = "id"
        private const val EXTRA_RESOLUTION = "resolution"
        private const val CHAT_TAG = "family_chat"
        private const val HISTORY_DAY_TAG = "history_day"
        private const val ZONE_ADD_TAG = "zone_add"
        private const val REQUEST_PERMISSIONS = 7401
        private const val REQUEST_MICROPHONE = 7402
        private const val REQUEST_LOCATION_SETTINGS = 7403
        private const val ITEM_FIX_ME = Menu.FIRST
        private const val ITEM_HISTORY_DAY = Menu.FIRST + 1
        /** Day, night, satellite (MapController.applyMapStyle). */
        private const val MAP_STYLES = 3
        private var membersFollowed: Family? = null
    }
}
