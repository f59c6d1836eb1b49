package com.norleren.gl.backend

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import com.b.a.b_2
import com.google.firebase.auth.FirebaseAuth
import com.norleren.gl.KGL
import com.norleren.gl.maps.MapProvider
import com.norleren.gl.model.Geozone
import com.norleren.gl.model.Member
import com.norleren.gl.session.FirePigException
import com.norleren.gl.session.LogHelper
import com.norleren.gl.session.tryGetKGL
import java.util.HashMap
import java.util.Locale
import java.util.TreeSet

object UserData : b_2() {
    lateinit var prefs: SharedPreferences
    var installTime: Long by a(0L, "install_time")

    init {
        if (installTime == 0L) {
            // Set only while the stored value is 0, so the first recorded time is kept afterwards.
            this.installTime = com.d.a.b.b_2.a()
        }
    }

    // Values live in the app's default shared preferences file
    override fun d(): String {
        return c().packageName + "_preferences"
    }

    var isLocationSharingOn: Boolean by a(true, "share_location")
    var isNotificationsOn: Boolean by a(true, "notifications")
    var isSoundOn: Boolean by a(true, "sound")
    var isVibrateOn: Boolean by a(true, "vibrate")
    var isRadioOn: Boolean by a(false, "radio")
    var zoomControls: Boolean by a(true, "zoomPref")
    var zoomVolume: Boolean by a(false, "zoomVol")
    /**
     * Animations default to on only from Lollipop.
     */
    var animationEnabled: Boolean by a(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP, "anim")
    var fixMeNotif: Boolean by a(true, "fmn")
    var oopsEnabled: Boolean by a(true, "oops")
    /**
     * Defaults to 100 on Android O and later, 500 before.
     */
    var addUpdatesInterval: Int by a(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 100 else 500, "addUpdatesInterval")
    /**
     * Defaults to Yandex when the device language is Russian, otherwise Google.
     */
    var mapsProvider: String by a(if (Locale.getDefault().isO3Language.equals("rus", true)) MapProvider.YANDEX.provider else MapProvider.GOOGLE.provider, "mapsProvider")
    var appHidden: Boolean by a(false, "isHidden")
    var useTurn: Boolean by a(false, "TURN")
    var popupAnimation: Boolean by a(true, "popup_animation")
    var useSystemSounds: Boolean by a(true, "use_system_sounds")

    var analyticsEnabled: Boolean by a(true, "analyticsEnabled")
    var crashReportingEnabled: Boolean by a(true, "crashReportsEnabled")
    var recordHistory: Boolean by a(true, "record_history")
    var wtEnabled: Boolean by a(true, "walkie_talkie_enabled")
    var plusBtnEnabled : Boolean by a(true, "add_member_btn_visibility")

    /**
     * Wipes the default, family and zones preference files.
     */
    fun clearPreferences(ctx: Context) {
        val p = PreferenceManager.getDefaultSharedPreferences(ctx)
        p.edit().run {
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
        i()
    }

    var familyKey: String? by b(null, "fk")
    var userRole: Boolean by a(false, "r")
    var userName: String by a("NoName", "name")
    var userPhone: String? by b(null, "pn")

    var isSilent: Int by a(0)
    var isUsageSharingEnabled: Boolean by a(false)
    var updateRequested: Boolean by a(false)

    var gain: Int by a(3000, "gain")
    var kidTempPref: Boolean by a(false, "tempKidPref")
    var popupOpenCounter: Int by a(0, "ppppppp")
    var watchHintShown: Boolean by a(false, "watchhint")
    val disabledPeers: Set<String> by a("disabledPeers") { TreeSet<String>() }
    var wtWindowShown: Boolean by a(false, "walkieWindow")
    var consentShown: Boolean by a(false, "consentShown")
    var neverShowSubscriptionAlert: Int by a(0, "neverShowAlert")
    var graceLastTimeShown: Long by a(0L, "graceShown")

    var historyLastUsed: Long by a(Long.MAX_VALUE, "hluf")

    var premiumPersisted: Boolean by a(false, "sfgoijdb")

    var theme: Int by a(0, "theme")

    fun saveZones(value: HashMap<String, Geozone>) {
        tryGetKGL()!!.getSharedPreferences("zones", Context.MODE_PRIVATE).edit().run {
            // Clears first so zones missing from value do not survive.
            clear()
            // Each zone is one string keyed by its id, for example "55.7///37.6///200.0///Home"
            // for lat, lng, radius and name.
            value.forEach { (key, value) -> putString(key, "${value.lat}///${value.lng}///${value.radius}///${value.name}") }
            apply()
            commit()
        }
    }

    var currentZone : String
        get() = prefs.getString("zone", "")!!
        set(v) {
            // Only sends a zone notification while KGL is active. A non-empty value means entering
            // that zone (1). An empty value means leaving (-1), reported with the previously
            // stored name, so this must run before the new value is written.
            if (KGL.isActive()) {
                if (v != "") ZoneNotification(1, v).send()
                else ZoneNotification(-1, prefs.getString("zone", "")!!).send()
            }
            prefs.edit().let{
                it.putString("zone", v)
                // Stores the time of the zone change next to the zone itself.
                it.putLong("lzct", com.d.a.b.b_2.a())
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

    val currentUser : Member
        get() = Member().apply {
            famKey = familyKey
            // With no signed-in user, only famKey is set and the other fields keep Member
            // defaults.
            id = FirebaseAuth.getInstance().currentUser?.uid ?: return@apply
            role = userRole
            name = userName
            phoneNumber = userPhone
            i = 0
        }

    val zones: HashMap<String, Geozone>
        get() {
            val prefs = tryGetKGL()!!.getSharedPreferences("zones", Context.MODE_PRIVATE)
            val zones = HashMap<String, Geozone>(prefs.all.size)
            prefs.all.forEach {
                val values = (it.value as String).split("///")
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
}
