/*
 * Keeps the app's settings and the signed-in user's details in the default shared preferences file
 * through Kotpref delegates, each bound to a fixed key and falling back to its default until first
 * written. Saved geozones live in a separate "zones" file: saveZones writes each one as a single
 * delimited string and the zones getter parses them back. The current zone is read and written
 * through prefs, so init must be called before currentZone is used. clearPreferences wipes the
 * default, "family" and "zones" files together.
 */
package com.norleren.gl.backend

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import com.chibatching.kotpref.KotprefModel
import com.google.firebase.auth.FirebaseAuth
import com.norleren.gl.KGL
import com.norleren.gl.maps.MapProvider
import com.norleren.gl.model.Geozone
import com.norleren.gl.model.Member
import com.norleren.gl.session.FirePigException
import com.norleren.gl.session.LogHelper
import com.norleren.gl.session.getKglInstance
import java.util.HashMap
import java.util.Locale
import java.util.TreeSet

object UserData : KotprefModel() {
    lateinit var prefs: SharedPreferences
    /**
     * Zero means never recorded, so the init block below fills it in once.
     */
    var installTime: Long by longPref(0L, "install_time")

    /**
     * Runs on first access to the object, so installTime keeps the time of the first access and is
     * never overwritten afterwards.
     */
    init {
        if (installTime == 0L) {
            this.installTime = com.droid.extensions.time.now()
        }
    }

    // Values live in the app's default shared preferences file
    override val kotprefName: String get() {
        return context.packageName + "_preferences"
    }

    var isLocationSharingOn: Boolean by booleanPref(true, "share_location")
    var isNotificationsOn: Boolean by booleanPref(true, "notifications")
    var isSoundOn: Boolean by booleanPref(true, "sound")
    var isVibrateOn: Boolean by booleanPref(true, "vibrate")
    var isRadioOn: Boolean by booleanPref(false, "radio")
    var zoomControls: Boolean by booleanPref(true, "zoomPref")
    var zoomVolume: Boolean by booleanPref(false, "zoomVol")
    /**
     * Defaults to true only on API 21 and above.
     */
    var animationEnabled: Boolean by booleanPref(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP, "anim")
    var fixMeNotif: Boolean by booleanPref(true, "fmn")
    var oopsEnabled: Boolean by booleanPref(true, "oops")
    /**
     * Defaults to 100 on API 26 and above, otherwise 500.
     */
    var addUpdatesInterval: Int by intPref(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 100 else 500, "addUpdatesInterval")
    /**
     * The default is Yandex when the device's three-letter language code is "rus" (any case),
     * otherwise Google.
     */
    var mapsProvider: String by stringPref(if (Locale.getDefault().isO3Language.equals("rus", true)) MapProvider.YANDEX.provider else MapProvider.GOOGLE.provider, "mapsProvider")
    var appHidden: Boolean by booleanPref(false, "isHidden")
    var useTurn: Boolean by booleanPref(false, "TURN")
    var popupAnimation: Boolean by booleanPref(true, "popup_animation")
    var useSystemSounds: Boolean by booleanPref(true, "use_system_sounds")

    var analyticsEnabled: Boolean by booleanPref(true, "analyticsEnabled")
    var crashReportingEnabled: Boolean by booleanPref(true, "crashReportsEnabled")
    var recordHistory: Boolean by booleanPref(true, "record_history")
    var wtEnabled: Boolean by booleanPref(true, "walkie_talkie_enabled")
    var plusBtnEnabled : Boolean by booleanPref(true, "add_member_btn_visibility")

    fun clearPreferences(ctx: Context) {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        defaultPrefs.edit().run {
            clear()
            apply()
            commit()
        }
        ctx.getSharedPreferences("family", Context.MODE_PRIVATE).edit().run {
            clear()
            apply()
        }
        ctx.getSharedPreferences("zones", Context.MODE_PRIVATE).edit().run {
            clear()
            apply()
        }
        // Also clears this model's own store through Kotpref, so the delegated properties read
        // their defaults again.
        clear()
    }

    var familyKey: String? by nullableStringPref(null, "fk")
    var userRole: Boolean by booleanPref(false, "r")
    var userName: String by stringPref("NoName", "name")
    var userPhone: String? by nullableStringPref(null, "pn")

    /**
     * With no key given, Kotpref stores these three under the property name.
     */
    var isSilent: Int by intPref(0)
    var isUsageSharingEnabled: Boolean by booleanPref(false)
    var updateRequested: Boolean by booleanPref(false)

    var gain: Int by intPref(3000, "gain")
    var kidTempPref: Boolean by booleanPref(false, "tempKidPref")
    var popupOpenCounter: Int by intPref(0, "ppppppp")
    var watchHintShown: Boolean by booleanPref(false, "watchhint")
    /**
     * A set, so adding an existing peer id changes nothing.
     */
    val disabledPeers: MutableSet<String> by stringSetPref("disabledPeers") { TreeSet<String>() }
    var wtWindowShown: Boolean by booleanPref(false, "walkieWindow")
    var consentShown: Boolean by booleanPref(false, "consentShown")
    var neverShowSubscriptionAlert: Int by intPref(0, "neverShowAlert")
    var graceLastTimeShown: Long by longPref(0L, "graceShown")

    /**
     * Long.MAX_VALUE marks "not set", so an unset value compares later than any real timestamp.
     */
    var historyLastUsed: Long by longPref(Long.MAX_VALUE, "hluf")

    var premiumPersisted: Boolean by booleanPref(false, "sfgoijdb")

    var theme: Int by intPref(0, "theme")

    fun saveZones(geozones: HashMap<String, Geozone>) {
        getKglInstance()!!.getSharedPreferences("zones", Context.MODE_PRIVATE).edit().run {
            // Clears first so zones missing from geozones do not survive.
            clear()
            // Example: lat 55.75, lng 37.61, radius 200.0, name "Home" is stored as
            // "55.75///37.61///200.0///Home" under the zone's map key.
            geozones.forEach { (key, value) -> putString(key, "${value.lat}///${value.lng}///${value.radius}///${value.name}") }
            apply()
            commit()
        }
    }

    /**
     * An empty string means no current zone; reading needs prefs from init, or the lateinit access
     * throws.
     */
    var currentZone : String
        get() = prefs.getString("zone", "")!!
        set(value) {
            if (KGL.isActive()) {
                // A non-empty value sends an enter notification (1) for the new zone; clearing
                // sends a leave notification (-1) for the stored zone, which is why this runs
                // before the new value is written.
                if (value != "") ZoneNotification(1, value).send()
                else ZoneNotification(-1, prefs.getString("zone", "")!!).send()
            }
            prefs.edit().let{
                it.putString("zone", value)
                // Each change also stores the time it happened under "lzct".
                it.putLong("lzct", com.droid.extensions.time.now())
                it.apply()
                it.commit()
            }
        }

    fun updateFromUser(user: Member) {
        familyKey = user.famKey
        userRole = user.role
        userName = user.name
        userPhone = user.phoneNumber
    }

    /**
     * Builds a new Member on every read; with no Firebase user signed in, only famKey is set and
     * the other fields keep Member's defaults.
     */
    val currentUser : Member
        get() = Member().apply {
            famKey = familyKey
            id = FirebaseAuth.getInstance().currentUser?.uid ?: return@apply
            role = userRole
            name = userName
            phoneNumber = userPhone
            position = 0
        }

    val zones: HashMap<String, Geozone>
        get() {
            val prefs = getKglInstance()!!.getSharedPreferences("zones", Context.MODE_PRIVATE)
            val zones = HashMap<String, Geozone>(prefs.all.size)
            prefs.all.forEach {
                val values = (it.value as String).split("///")
                // Entries with fewer than four parts are logged and left out of the result.
                if (values.size < 4) LogHelper.logThrowable(FirePigException("Failed to parse geozone"), "UserData")
                else {
                    zones[it.key] = Geozone().apply {
                        lat = values[0].toDouble()
                        lng = values[1].toDouble()
                        radius = values[2].toDouble()
                        name = values[3]
                    }
                }
            }
            return zones
        }

    /** Gives UserData the default preferences file before anything reads it (KGL.onCreate). */
    fun init(preferences: SharedPreferences) {
        prefs = preferences
    }
}
