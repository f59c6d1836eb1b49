/*
 * Sets up the application process at start: analytics, the realtime database, notification
 * channels, native libraries and emoji fonts. If a stored user and family exist, it then selects a
 * database and runs the signed-in setup. onUserSignedIn subscribes to the family's database nodes
 * for premium expiry, the invite link and the history timestamp, and startGeofenceSync mirrors the
 * family's geofences, member ids and web push ids into local state. Zone changes go through
 * putZone and removeZone, which mutate the shared geozones map, notify weakly held watchers and
 * persist the map through UserData. The companion holds process-wide state: family state (starts
 * at -2, -1 while the family loads, 0 once loaded), premium expiry, the photo cache and weak
 * references to the app and main activity.
 */
package com.norleren.gl

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.preference.PreferenceManager
import android.support.text.emoji.EmojiCompat
import android.support.text.emoji.FontRequestEmojiCompatConfig
import android.support.v4.provider.FontRequest
import android.support.v7.app.AppCompatDelegate
import android.util.Log
import android.util.LruCache
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.FrontEnd.ShortcutPublisher
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.ListenerHandle
import com.norleren.gl.backend.Backend
import com.norleren.gl.backend.PushRegistry
import com.norleren.gl.backend.Requirement
import com.norleren.gl.backend.UserData
import com.norleren.gl.backend.ZoneWatcher
import com.norleren.gl.location.GeofenceSetup
import com.norleren.gl.location.Geofencer
import com.norleren.gl.model.Family
import com.norleren.gl.model.Geozone
import com.norleren.gl.model.Member
import com.norleren.gl.session.fetchRemoteConfig
import com.norleren.gl.session.getFirebaseAnalytics
import com.norleren.gl.session.getRemoteConfig
import com.norleren.gl.session.getRemoteValue
import com.norleren.gl.session.logThrowable
import com.norleren.gl.session.logUserProperty
import com.norleren.gl.session.putPreference
import com.norleren.gl.session.getBestLastKnownLocation
import com.yandex.mapkit.MapKitFactory
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import gl.kid.alert.R
import java.io.Closeable
import java.io.File
import java.lang.ref.WeakReference
import java.util.Vector
import org.jetbrains.anko.activityManager
import org.jetbrains.anko.locationManager
import org.jetbrains.anko.notificationManager

@Suppress("NAME_SHADOWING", "LocalVariableName")

class KGL : Application() {
	/**
	 * Resolved once on first access. The same map is then mutated in place by putZone and
	 * removeZone and saved back with UserData.saveZones.
	 */
	val geozones: HashMap<String, Geozone> by lazy{
		UserData.zones
	}
	/**
	 * Fixed after first access, so later changes to UserData.currentUser are not seen here.
	 */
	val user: Member by lazy{
		UserData.currentUser
	}
	/**
	 * Reads the lateinit family, so it throws UninitializedPropertyAccessException until onCreate
	 * assigns a family. createInviteLink catches exactly that.
	 */
	val familyKey get() = family.key
	/**
	 * Falls back to an empty string for a null id, so the member comparison in startGeofenceSync
	 * has a non-null value to compare against.
	 */
	val userId get() = user.id?:""
	/**
	 * Backed by the companion's private field, so every instance and the companion's isSignedIn
	 * share one value.
	 */
	var familyState: Int
		get() = KGL.familyState
		set(value) {KGL.familyState = value}
	/**
	 * Assigned only in onCreate, and only when Family.getFamily returns a family.
	 */
	lateinit var family: Family
	/** The launcher shortcuts' publisher: KGL.memberWatchers holds it only weakly. */
	private var shortcuts: ShortcutPublisher? = null
	/**
	 * Removes the geofence only when the zone exists and has a name. The watchers are still
	 * notified and the map saved even if the key was absent.
	 */
	fun removeZone(key: String){
		geozones[key] ?.let{ zone ->
			zone.name?.let{Geofencer.removeGeofence(it)}
		}
		synchronized(geozones) {
			geozones.remove(key)
		}
		// Watchers are called on the caller's thread here. Cleared weak references yield null and
		// are skipped.
		for(ref in zoneWatchers)ref.get()?.onZoneRemoved(key)
		UserData.saveZones(geozones)
	}
	/**
	 * Overwrites any zone already stored under the key and does not register a geofence itself.
	 * When called off the main thread, the posted notification may run after saveZones has already
	 * persisted the map.
	 */
	fun putZone(key: String, zone: Geozone){
		geozones[key] = zone
		// Watchers are notified on the main thread
		if(com.droid.extensions.uithread.isUiThread)for(ref in zoneWatchers)ref.get()?.onZoneAdded(key, zone)
		else com.droid.extensions.uithread.UiThread.handler.post {
			for (ref in zoneWatchers) ref.get()?.onZoneAdded(key, zone)
		}
		UserData.saveZones(geozones)
	}
	/**
	 * Picks the link domain from the remote boolean flag and builds a short dynamic link to the
	 * invite URL for the user's family key. The remote value must be present, because a null one
	 * throws at the !! and is not caught.
	 */
	private fun createInviteLink(){
		val newDomainEnabled = getRemoteConfig().getRemoteValue("new_domain_enabled")!!
		val domain = if(newDomainEnabled.asBoolean())"links-primary.example" else "links-legacy.example"
		try {
			FirebaseDynamicLinks.getInstance().createDynamicLink()
					.setLink(Uri.parse("https://app.example/invite/" + user.famKey))
					.setIosParameters(DynamicLink.IosParameters.Builder("gl.kid.-").setAppStoreId("YOUR_APP_STORE_ID").build())
					.setAndroidParameters(DynamicLink.AndroidParameters.Builder("gl.kid.alert").build())
					.setDynamicLinkDomain(domain).buildShortDynamicLink().addOnSuccessListener { link ->
				try {
					val shortLink = "https://" + domain + link.previewLink.encodedPath
					val prefs = PreferenceManager.getDefaultSharedPreferences(this)
					prefs.putPreference("inviteLink2" to shortLink)
					// Stored both locally and under families/<familyKey>/inviteLink2, so the read
					// in onUserSignedIn finds it next time and skips generation.
					DatabaseManager.rootRef().child("families").child(familyKey).child("inviteLink2").setValue(shortLink)
				} catch (e: UninitializedPropertyAccessException) {}
			}.addOnFailureListener {err -> Log.wtf("Failed to generate link", err)}
		} catch (e: UninitializedPropertyAccessException) {}

	}
	/**
	 * Channels exist only from Android O. On older versions nothing is registered. Otherwise each
	 * AppNotificationChannel value registers itself once.
	 */
	private fun createNotificationChannels(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			val notificationManager = this.notificationManager
			for (channel in AppNotificationChannel.values())channel.register(notificationManager)
		}
	}
	/**
	 * Rewrites the profile photo URI to a fixed authority with the family key as its path, keeping
	 * the display name. A null photoUrl also differs from the authority, so it gets rewritten.
	 * Failures are only logged.
	 */
	private fun syncUserProfile(){
		val auth = FirebaseAuth.getInstance()
		val currentUser = auth.currentUser
		if(currentUser != null) {
			val photoUrl = currentUser.photoUrl
			if (photoUrl?.authority != "profile.example") {
				val builder = Uri.Builder().authority("profile.example").appendPath(familyKey)
				val profileChangeRequest: UserProfileChangeRequest = UserProfileChangeRequest.Builder().setDisplayName(currentUser.displayName).setPhotoUri(builder.build()).build()
				currentUser.updateProfile(profileChangeRequest)
						.addOnFailureListener {err -> Log.wtf("TEST", err)}
			}
		}
	}
	/**
	 * Requires family to be assigned, since familyKey is read at once. onCreate calls it right
	 * after loading the family.
	 */
	fun onUserSignedIn(){
		user.famKey = familyKey
		user.location = this.locationManager.getBestLastKnownLocation()

		syncUserProfile()
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			shortcuts = ShortcutPublisher(this).apply { syncShortcuts() }
		this.logUserProperty("android_version", Build.VERSION.SDK_INT)
		this.logUserProperty("android_app_version", 621)

		// enforce runs only when isMet returns true; checkAll runs in either case.
		val provider = Requirement.PROVIDER
		if (provider.isMet(this))
			provider.enforce(this)
		Requirement.checkAll(this)

		val rootDb = DatabaseManager.rootRef()
		// Declared before the listener so the callback can close its own subscription once premium
		// is active.
		var paydataHandle: Closeable? = null
		val paydataRef: Query = rootDb.child("families").child(familyKey).child("paydata")
		val paydataListener = paydataRef.addValueEventListener(object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot?) {
				// Example: an expire value one second in the future makes isPremiumActive true, so
				// the main activity is told and the listener is closed. Later paydata changes are
				// then no longer received in this process.
				if(snapshot!=null&&snapshot.hasChild("expire")){
					setExpireTimeAndPersist(snapshot.child("expire").value as Long)
					val mainActivity = KGL.mainActivityRef?.get()
					if(mainActivity!=null&&KGL.Companion.isPremiumActive)mainActivity.onPremiumGranted()
					// No need to keep listening once premium is active
					if(KGL.Companion.isPremiumActive){
						paydataHandle?.close()
					}
					this@KGL.logUserProperty("is_premium", KGL.Companion.isPremiumActive)
				}else {
					this@KGL.logUserProperty("is_premium", false)
				}
			}

			override fun onCancelled(error: DatabaseError?) {
				this@KGL.logUserProperty("is_premium", false)
			}
		})
		paydataHandle = ListenerHandle(paydataListener, paydataRef)

		val preferences = PreferenceManager.getDefaultSharedPreferences(this)
		// Read once. keepSynced is switched on for the read and off again after the first answer.
		// A missing value or a cancelled read both lead to generating a new link.
		val linkRef: Query = rootDb.child("families").child(familyKey).child("inviteLink2")
		linkRef.keepSynced(true)
		linkRef.addListenerForSingleValueEvent(object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot?) {
				if(snapshot!=null&&snapshot.exists())
					preferences.putPreference("inviteLink2" to (snapshot.value as String))
				else
					createInviteLink()
				linkRef.removeEventListener(this)
				linkRef.keepSynced(false)
			}

			override fun onCancelled(error: DatabaseError?) {
				createInviteLink()
				linkRef.removeEventListener(this)
				linkRef.keepSynced(false)
			}
		})

		// Does nothing unless familyState is at least 0.
		startGeofenceSync()
		// If the node is missing or the read is cancelled, a server timestamp is written. Being a
		// value listener, it then sees the stored Long and copies it into
		// UserData.historyLastUsed. Non-Long values are ignored.
		val hlsRef = rootDb.child("families").child(familyKey).child("hls")
		val hlsListener = hlsRef.addValueEventListener(object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot?) {
				if(snapshot!=null&&snapshot.exists()) {
					(snapshot.value as? Long)?.let { UserData.historyLastUsed = it }
				} else
					hlsRef.setValue(ServerValue.TIMESTAMP)
			}

			override fun onCancelled(error: DatabaseError?) {
				hlsRef.setValue(ServerValue.TIMESTAMP)
			}
		})
		val closeable: Closeable = ListenerHandle(hlsListener, hlsRef)
		getFirebaseAnalytics().setUserId(user.id)
		this.logUserProperty("is_kid", user.role)
		// avatarUrl keeps its default until the download URL for <familyKey>/<uid> arrives; a
		// failed lookup leaves it unchanged.
		val uid = user.id
		if(uid != null) {
			val storage = FirebaseStorage.getInstance()
			storage.reference.child(familyKey).child(uid).downloadUrl.addOnSuccessListener { url: Uri -> KGL.avatarUrl = url.toString() }
		}
		// The localized "sent photo" text is lowercased and placed after the user's name,
		// replacing the companion's default message.
		KGL.photoMessage = "${user.name} ${getString(R.string.sent_photo).toLowerCase()}:"

		File(Environment.getExternalStorageDirectory().path + "/.geoloc_wt").deleteRecursively()
	}
	/**
	 * Sets the push family, then starts one live listener on geofences and one-time reads of
	 * members2 and web, all under families/<familyKey>.
	 */
	fun startGeofenceSync(){
		if(familyState >= 0) {
			PushRegistry.setFamily(family)
			val dbref = DatabaseManager.rootRef().child("families").child(familyKey)
			val geofencesRef: Query = dbref.child("geofences")
			val geofencesListener = geofencesRef.addValueEventListener(object : ValueEventListener {
				override fun onDataChange(snapshot: DataSnapshot?) {
					if (snapshot != null) {
						try {
							for (child in snapshot.children) {
								val key = child.key
								// Only keys not yet stored locally are added, so changes to an
								// existing zone on the server are not applied here.
								if (!geozones.containsKey(key))
									child.getValue(Geozone::class.java)?.let{putZone(key, it)}
							}

							// filter copies the keys into a list first, so removeZone can mutate
							// geozones while this loop runs.
							for (key in geozones.keys.filter { !snapshot.hasChild(it) })
								removeZone(key)
							UserData.saveZones(geozones)
						} catch (e: Exception) {
							logThrowable(e)
						}
					}
				}

				override fun onCancelled(error: DatabaseError?) {}
			})

			val geofencesHandle: Closeable = ListenerHandle(geofencesListener, geofencesRef)
			val membersRef: Query = dbref.child("members2")
			membersRef.keepSynced(true)
			membersRef.addListenerForSingleValueEvent(object : ValueEventListener {
				override fun onDataChange(snapshot: DataSnapshot?) {
					if(snapshot!=null) {
						snapshot.children?.map { it.key }?.let { ids ->
							for (memberId in ids) {
								// Unknown ids get a placeholder Member carrying only the id. The
								// current user is never added to its own family map.
								if (!family.members.containsKey(memberId) && userId != memberId)
									family.plusAssign(Member().apply { this.id = memberId })
							}
							// toList completes the scan over family.ids before any minusAssign
							// changes the family.
							family.ids.asSequence().filterNot { ids.contains(it) }
								.mapNotNull { family.get(it) }
								.toList()
								.forEach { family.minusAssign(it) }
						}
					}
					membersRef.removeEventListener(this)
					membersRef.keepSynced(false)
				}

				override fun onCancelled(error: DatabaseError?) {
					membersRef.removeEventListener(this)
					membersRef.keepSynced(false)
				}
			})

			val webRef: Query = dbref.child("web")
			webRef.keepSynced(true)
			webRef.addListenerForSingleValueEvent(object : ValueEventListener {
				override fun onDataChange(snapshot: DataSnapshot?) {
					if (snapshot != null) {
						snapshot.children?.forEach {
							if (it.hasChild("pushId"))
								// Maps each web entry's key to its pushId. Entries without a
								// pushId child are skipped.
								PushRegistry.webIds[it.key] = it.child("pushId").value as String
						}
					}
					webRef.removeEventListener(this)
					webRef.keepSynced(false)
				}

				override fun onCancelled(error: DatabaseError?) {
					webRef.removeEventListener(this)
					webRef.keepSynced(false)
				}
			})
		}
	}
	/**
	 * Kotpref and UserData are initialised first, because UserData.analyticsEnabled is read right
	 * after.
	 */
	override fun onCreate() {
		super.onCreate()
		com.chibatching.kotpref.Kotpref.init(this)
		UserData.init(PreferenceManager.getDefaultSharedPreferences(this))

		try {
			if (UserData.analyticsEnabled) {
				val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
				config.withAppVersion("4.4.4-arm")
				config.withCrashReporting(false)
				config.withInstalledAppCollecting(false)
				config.withLocationTracking(false)
				config.withNativeCrashReporting(false)
				YandexMetrica.activate((applicationContext), config.build())
				YandexMetrica.enableActivityAutoTracking(this)
			}
			try {
				val pid = android.os.Process.myPid()
				val processInfoList = this.activityManager.runningAppProcesses
				// first throws if no process matches this pid. That case is logged and setup
				// continues as in the main process.
				val applicationProcessInfo = processInfoList.first { appProcessInfo -> appProcessInfo.pid == pid}
				// The metrics library's own process needs no further setup
				if(applicationProcessInfo.processName.contains("Metrica",true)) {
					// Returning here skips every later step in this process, including appRef,
					// channels, receivers and family loading.
					return
				}
			}catch(e: Exception){
				logThrowable(e,"Failed to get process name")
			}
			// Touches the database root early. A failure is logged and startup continues.
			DatabaseManager.rootRef()
		}catch(e: Exception){
			logThrowable(e,"Failed to start analytics or the database")
		}
		appRef = WeakReference(this)
		getFirebaseAnalytics().setAnalyticsCollectionEnabled(UserData.analyticsEnabled)
		com.google.firebase.crash.FirebaseCrash.setCrashCollectionEnabled(UserData.crashReportingEnabled)
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
		}
		setupOneSignal()
		MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
		createNotificationChannels()
		GeofenceSetup.init(this)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				StrictMode::class.java.getMethod("disableDeathOnFileUriExposure").invoke(null)
			} catch (t: Throwable) {
			}
		}
		fetchRemoteConfig()
		// Requests the emoji font from the Google Play services font provider, verified against
		// the certificates in the array resource.
		val request = FontRequest("com.google.android.gms.fonts",
				"com.google.android.gms",
				"Noto Color Emoji Compat",
				R.array.com_google_android_gms_fonts_certs)

		// setReplaceAll makes EmojiCompat render every emoji with the downloaded font, not only
		// those the system lacks.
		EmojiCompat.init(FontRequestEmojiCompatConfig(applicationContext, request).setReplaceAll(true))
		// Libraries load in this order. The first UnsatisfiedLinkError skips the remaining ones
		// and is only logged.
		try {
			com.getkeepsafe.relinker.ReLinker.loadLibrary(this, "c++_shared")
			com.getkeepsafe.relinker.ReLinker.loadLibrary(this, "boringssl.cr")
			com.getkeepsafe.relinker.ReLinker.loadLibrary(this, "protobuf_lite.cr")
			com.getkeepsafe.relinker.ReLinker.loadLibrary(this, "libjingle_peerconnection_so")
		} catch (e: UnsatisfiedLinkError) {
			Log.w("SM", "Failed to load native dependencies: ", e)
		}
		// From Android O, manifest receivers no longer get most implicit broadcasts, so these
		// actions are registered at runtime for the life of the process.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			val filter = IntentFilter()
			for (action in AnyReceiver.monitoredActions)filter.addAction(action)
			registerReceiver(AnyReceiver(), filter)

		}
		// familyState stays -1 if no family can be loaded, so isSignedIn is false and neither
		// onUserSignedIn nor startGeofenceSync runs.
		if (user.id!=null) {
			getFirebaseAnalytics().setUserId(user.id!!)
			familyState = -1
			Family.getFamily(this)?.let{ loadedFamily->
				family = loadedFamily
				familyState = 0
				user.famKey = familyKey
				// Long family keys carry the database index in their last character
				if (familyKey.length > 20) {
					DatabaseManager.selectDatabase(Integer.parseInt("" + familyKey.last()))
				}
				onUserSignedIn()
			}
		}
	}
	override fun onTrimMemory(level: Int){
		super.onTrimMemory(level)

		// Only moderate, complete and running-critical levels clear the photo cache; other trim
		// levels keep it.
		when (level) {
			ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_COMPLETE, ComponentCallbacks2.TRIM_MEMORY_MODERATE -> KGL.photoCache.evictAll()
		}
	}
	companion object{
		/**
		 * Expiry time in epoch milliseconds. It stays 0, meaning not premium, until a paydata
		 * snapshot with an expire child arrives.
		 */
		var expireTime: Long = 0
			private set
		fun setExpireTimeAndPersist(expire: Long){
			KGL.expireTime = expire
			// The persisted flag needs the expiry to be strictly in the future, while
			// isPremiumActive also accepts equality.
			UserData.premiumPersisted = KGL.expireTime > System.currentTimeMillis()
		}
		val isPremium: Boolean
			get() = UserData.premiumPersisted
		val isPremiumActive: Boolean
			get() = KGL.expireTime>=System.currentTimeMillis()
		var avatarUrl = "notif"
		/**
		 * Entries are never removed here. Cleared references stay in the list and are skipped by
		 * the notifiers.
		 */
		val zoneWatchers = Vector<WeakReference<ZoneWatcher>>()
		val memberWatchers = Vector<WeakReference<Backend>>()
		fun addMemberWatcher(watcher: Backend){
			memberWatchers.add(WeakReference(watcher))
		}
		fun addZoneWatcher(watcher: ZoneWatcher){
			zoneWatchers.add(WeakReference(watcher))
		}
		private var familyState = -2
		/**
		 * maxMemory/8192 equals one eighth of the heap counted in kilobytes, which matches sizeOf.
		 * Example: a 256 MB heap gives 32768 KB, so the cache holds 32 MB.
		 */
		val photoCache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8192).toInt()){
			override fun sizeOf(key: String, bitmap: Bitmap) = bitmap.byteCount / 1024
		}
		var photoMessage = "New photo in chat: "

		var appRef: WeakReference<KGL>? = null
			private set
		var mainActivityRef: WeakReference<MainActivity>? = null
		/** Signed in with a family loaded (familyState 0). */
		fun isSignedIn() = familyState == 0
		/** The application has started in this process and its family is loaded. */
		fun isActive() = appRef?.get() != null && isSignedIn()
		fun hasMainActivity() = mainActivityRef?.get() != null
	}
	fun logEvent(name: String, params: Bundle?) = getFirebaseAnalytics().logEvent(name, params)
}
