/*
 * Shows a bottom popup for one group member on the map, with name, battery, place, last-update
 * time and connection state, plus a horizontal row of action buttons. showFor makes a map tap
 * dismiss the popup, fills the views through memberChange and plays a bouncing scroll of the
 * button row. memberChange registers itself as the member's watcher, so later changes to that
 * member redraw the popup until dismissal clears the watcher. Button taps land in onClick, which
 * maps the button's tag back to a name in buttonNames. The companion flags animateEnabled and
 * watched are shared with the adapter's view holders, which use them to tilt edge buttons and
 * colour the watch button.
 */
package com.norleren.gl.FrontEnd

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.droid.extensions.device.isInstalled
import com.droid.extensions.time.now
import com.droid.extensions.views.dpToPx
import com.norleren.gl.model.Member
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.PermissionDialog
import com.norleren.gl.backend.TemplateNotification
import com.norleren.gl.backend.UserData
import com.norleren.gl.backend.showHistory
import com.norleren.gl.location.WatchService
import com.norleren.gl.radio.CallActivity
import com.norleren.gl.session.FirePigException
import com.norleren.gl.session.*
import com.norleren.gl.walkietalkie.WalkieTalkieManager
import gl.kid.alert.R
import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.makeCall
import org.jetbrains.anko.opaque
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource
import org.jetbrains.anko.uiThread

/**
 * The popup is as wide as the activity's smaller screen dimension and as tall as its content. The
 * constructor passes focusable true, but init then sets it to false. The class is also the click
 * listener for every button in the row.
 */
class AnchoredPopup(private val ma: MainActivity) :
        PopupWindow(
                LayoutInflater.from(ma).inflate(R.layout.anchored_popup, null),
                ma.getMinScreenSize(),
                ViewGroup.LayoutParams.WRAP_CONTENT, true), View.OnClickListener {

    /**
     * The member on show. It is unset until the first memberChange, which is why memberChange
     * guards its first read with try/catch.
     */
    lateinit var m: Member
    private var blinkAnimator: ObjectAnimator? = null

    private val mainView by lazy {
        contentView.findViewById<View>(R.id.reveal_layout) as View
    }
    private val nameView by lazy {
        mainView.findViewById<View>(R.id.name_view) as TextView
    }
    private val btrText by lazy {
        mainView.findViewById<View>(R.id.battery_text) as TextView
    }
    private val btrLvl by lazy {
        mainView.findViewById<View>(R.id.battery_level) as ImageView
    }
    private val locTxt by lazy {
        mainView.findViewById<View>(R.id.location_text) as TextView
    }
    private val buttonsList by lazy {
        mainView.findViewById<RecyclerView>(R.id.observable_scroll)
    }
    private val warn by lazy {
        contentView.findViewById<View>(R.id.warning_message) as TextView
    }
    private val lastUpdated by lazy {
        mainView.findViewById<View>(R.id.last_updated_text) as TextView
    }
    private val locSym by lazy {
        mainView.findViewById<View>(R.id.location_symbol) as AppCompatImageView
    }
    private val timeSym by lazy {
        mainView.findViewById<View>(R.id.time_symbol) as AppCompatImageView
    }
    private val connType by lazy {
        mainView.findViewById<ImageView>(R.id.conn_type_indicator)
    }
    private val notifInd by lazy {
        mainView.findViewById<ImageView>(
                R.id.notif_indicator)
    }
    private val colorAccent by lazy {
        ContextCompat.getColor(ma, R.color.colorAccent)
    }
    /**
     * One animator per popup, reused by every showFor, so its listeners must be cleared before new
     * ones are added.
     */
    private val slideAnimator = ValueAnimator()

    /**
     * Names of the buttons on show, in row order. onClick indexes this list with the tapped
     * button's tag, so it must stay in step with the list given to the adapter.
     */
    private var buttonNames = mutableListOf<String>()
    private val hideBabyMonitor = ma.kgl.user.getRole()
    /**
     * Lets a horizontal swipe on the popup body dismiss it.
     */
    private val gestureDetector = GestureDetectorCompat(ma,
            object : GestureDetector.SimpleOnGestureListener() {

                // Returning true claims the down event; otherwise the detector never sees the rest
                // of the gesture and onFling never fires.
                override fun onDown(event: MotionEvent): Boolean {
                    return true
                }

                override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float,
                                     velocityY: Float): Boolean {
                    // The start point is right of the end point, so this is a leftward fling and
                    // is ignored; only a rightward fling dismisses.
                    if (e1.x > e2.x) {
                        return false
                    }
                    dismiss()
                    return true
                }
            })

    init {
        isOutsideTouchable = false
        isTouchable = true
        isFocusable = false
        // Undoes what showFor and memberChange set up: the member stops calling back into this
        // popup, and map marker taps no longer dismiss it.
        setOnDismissListener {
            m.setWatcher(null)
            ma.mapController?.setMarkerTapCallback(null)
        }
        animationStyle = if (UserData.popupAnimation) R.style.PopupAnimation else 0
        // The detector's result is returned as the touch listener's result, so the view consumes
        // touches only when the detector claims them.
        mainView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
        buttonsList.setHasFixedSize(true)
        buttonsList.layoutManager = LinearLayoutManager(ma, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Entry point. Any marker tap on the map dismisses the popup. animateEnabled stays false until
     * the slide animation ends, so the scroll listener keeps buttons flat during the slide. With
     * UserData.animationEnabled off the slide is skipped and the flag stays false, so buttons are
     * never tilted.
     */
    fun showFor(m: Member) {
        ma.mapController?.setMarkerTapCallback { _, _ -> dismiss() }
        animateEnabled = false
        memberChange(m)
        // Anchored to the first child of the activity's content frame, at the bottom of the window
        // with no offset.
        showAtLocation((ma.findViewById<View>(android.R.id.content) as? ViewGroup
                )
                        ?.getChildAt(0), Gravity.BOTTOM, 0, 0)
        UserData.apply {
            popupOpenCounter += 1
            popupOpenCounter
            if (!animationEnabled) return@apply
            // Starting offset of the row in pixels. For example, a 1080 px minimum screen size at
            // density 3 gives 540 - 48 = 492.
            val scrollToPos = (ma.getMinScreenSize()
                    / 2) - ma.dip(
                    16)
            slideAnimator.setFloatValues(0f, 1f)
            slideAnimator.duration = 2000
            slideAnimator.interpolator = BounceInterpolator()
            // The animator is shared by every showFor: the listeners of an earlier one go first.
            slideAnimator.removeAllUpdateListeners(); slideAnimator.removeAllListeners()
            // Scrolls the row from an offset of -scrollToPos back to 0 as the fraction runs from 0
            // to 1. With 492 and a bounced fraction of 0.5 the offset is -246.
            slideAnimator.addUpdateListener {
                (buttonsList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0,
                        -((scrollToPos * (1f - it.animatedFraction)).toInt()))
            }
            slideAnimator.addListener(object :Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator) {
                }

                override fun onAnimationEnd(p0: Animator) {
                    animateEnabled = true
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                }


            })
            // Started through runOnUiThread, because the update listener moves the RecyclerView.
            ma.runOnUiThread { slideAnimator.start() }
        }
        // No reference to the decorator is kept. It works through the listeners it installs on the
        // list. The adapter reports the edges by whether the list can still scroll left (-1) or
        // right (1).
        HorizontalOverScrollBounceEffectDecorator(object : IOverScrollDecoratorAdapter {
            override fun getView() = buttonsList
            override fun isInAbsoluteStart() = !buttonsList.canScrollHorizontally(-1)
            override fun isInAbsoluteEnd() = !buttonsList.canScrollHorizontally(1) })
        // The indicator is shown only when the member has notifications off (see the end of
        // memberChange); the toast names the current member.
        notifInd.setOnClickListener{
                    val toast = Toast.makeText(it.context,
                            it.context.getString(R.string.user_has_disabled_notifications, this.m.name)
                            ,Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Redraws the whole popup for member. It also serves as the member's watcher callback, so it
     * runs again on each change to that member and must give the same result however often it is
     * called.
     */
    @SuppressLint("SetTextI18n")
    fun memberChange(member: Member) {
        // The row is rebuilt from the full list each time, then pruned. The adapter gets this same
        // list, which keeps onClick's lookup by tag in line with what the adapter shows.
        buttonNames = mutableListOf("call", "baby_monitor", "history", "watch", "nav", "go_home")
        if (hideBabyMonitor) buttonNames.remove("baby_monitor")
        if (!member.isAndroid()) buttonNames.remove("watch")
        // Copied into the shared companion flag, which the adapter reads when it binds the watch
        // button.
        watched = member.watched
        val buttonsAdapter = ButtonsListAdapter(member, colorAccent,
                ContextCompat.getColor(
                        ma, R.color.colorDisabled), this, buttonNames)
        buttonsList.adapter = buttonsAdapter
        buttonsAdapter.setHideBabyMonitor(hideBabyMonitor)
        // On the first call m is still unset and reading it throws; the exception is swallowed. On
        // later calls the old member is detached only when a different member is shown.
        try {
            if (this.m !== member) this.m.setWatcher(null)
        } catch (e: Exception) {
        }
        this.m = member
        // A bound method reference to this popup, so member updates come back to this instance.
        member.setWatcher(this::memberChange)
        blinkAnimator?.cancel()
        nameView.text = this.m.name
        // The sign carries the charging state and the text shows only the magnitude; for example,
        // -87 displays "87".
        btrText.text = Math.abs(this.m.batteryLevel).toString()
        // Reset to the accent colour before choosing an icon, so the red from a low-battery state
        // does not carry over to the next member.
        btrLvl.setColorFilter(ContextCompat.getColor(ma, R.color.colorAccent))
        // Negative values select charging icons by magnitude band; for example, -87 falls in
        // -94..-85 and gets the charging-90 icon. Values 0..15 get the alert icon in red, and
        // 16..100 get plain icons by band.
        btrLvl.setImageResource(when (this.m.batteryLevel) {
            in -100..-95 -> R.drawable.ic_battery_charging_full_black_24dp
            in -94..-85 -> R.drawable.ic_battery_charging_90_black_24dp
            in -84..-70 -> R.drawable.ic_battery_charging_80_black_24dp
            in -69..-55 -> R.drawable.ic_battery_charging_60_black_24dp
            in -54..-40 -> R.drawable.ic_battery_charging_50_black_24dp
            in -39..-25 -> R.drawable.ic_battery_charging_30_black_24dp
            in -24..-1 -> R.drawable.ic_battery_charging_20_black_24dp
            in 0..15 -> {
                btrLvl.setColorFilter(Color.RED)
                R.drawable.ic_battery_alert_black_24dp
            }
            in 16..24 -> R.drawable.ic_battery_20_black_24dp
            in 25..39 -> R.drawable.ic_battery_30_black_24dp
            in 40..54 -> R.drawable.ic_battery_50_black_24dp
            in 55..69 -> R.drawable.ic_battery_60_black_24dp
            in 70..84 -> R.drawable.ic_battery_80_black_24dp
            in 85..94 -> R.drawable.ic_battery_90_black_24dp
            in 95..100 -> R.drawable.ic_battery_std_white_24dp
            else -> {
                // Values outside -100..100 are logged and the image resource is set to 0.
                FirePigException("Battery level must be in -100..100. Received ${this.m.batteryLevel}")
                        .logThrowable()
                0
            }
        })
        if (this.m.invisible) {
            locSym.setImageResource(R.drawable.ic_visibility_off_black_24dp)
            locSym.setColorFilter(colorAccent)
            locTxt.setText(R.string.word_invisible)
            locTxt.setTextColor(colorAccent)
        } else {
            locSym.setImageResource(R.drawable.ic_loc_small)
            locTxt.setTextColor(ContextCompat.getColor(ma, R.color.textColor))
            locTxt.text = "? ? ?"
            // Zones are checked in the map's iteration order and the first match wins. A match is
            // when the distance is below location accuracy + zone radius + 20; for example,
            // accuracy 30 and radius 100 accept a distance under 150. A match returns from let and
            // skips the address lookup.
            this.m.location?.let { location ->
                synchronized(ma.kgl.geozones) {
                    for (zone in ma.kgl.geozones.values) {
                        if (location.distanceTo(zone.loc) < location.accuracy + zone.radius + 20) {
                            locTxt.text = zone.name
                            return@let
                        }
                    }
                }
                timeSym.imageResource = R.drawable.ic_time_small
                // Address lookup runs off the UI thread. It reads m again when the task runs, so
                // it uses the member on show at that time. An empty result leaves the placeholder
                // text.
                doAsync {
                    val loc = m.location ?: return@doAsync
                    val address = loc.getAddressLine(ma)
                    if (address.isNotEmpty()) uiThread { locTxt.text = address }
                }
            }
        }
        // Only past timestamps are formatted, in minute steps up to a day. Timestamps at or after
        // now read as "just now".
        if (this.m.time < now()) {
            lastUpdated.text = DateUtils.getRelativeDateTimeString(ma,
                            this.m.time, 60000, 86400000, 0)
            // The relative text begins with a digit 0 when less than a minute has passed, and that
            // case also reads as "just now".
            if (lastUpdated.text.get(0) == '0') {
                lastUpdated.textResource = R.string.just_now
            }
        } else {
            lastUpdated.textResource = R.string.just_now
        }

        // Any set bit of the mask shows the warning icon with an explanatory dialog. Otherwise the
        // icon shows the connection type.
        if (this.m.problems and 0x13 != 0) {
            connType.visibility = View.VISIBLE
            connType.imageResource = R.drawable.ic_report_problem_black_24dp
            connType.setOnClickListener {
                ma.alert(ma.getString(R.string.problems_dialog_text, m.name)) {
                    positiveButton(android.R.string.ok) { it.dismiss() }
                }.show()
            }
        } else {
            // The problems dialog listener is cleared so a member without problems does not keep
            // the previous member's dialog.
            connType.setOnClickListener(null)
            // 0 shows a cellular icon, 1 a wifi icon, and any other value hides the indicator.
            when (this.m.connType) {
                0 -> {
                    connType.visibility = View.VISIBLE
                    connType.imageResource = R.drawable.ic_signal_cellular
                }
                1 -> {
                    connType.visibility = View.VISIBLE
                    connType.imageResource = R.drawable.ic_signal_wifi
                }
                else -> connType.visibility = View.GONE
            }
        }

        // The no-notifications indicator is shown only when notifOn is 0.
        notifInd.visibility = if (this.m.notifOn != 0) View.GONE else View.VISIBLE
    }

    @SuppressLint("NewApi")
    override fun onClick(v: View) {
        // The tag holds the adapter position. The modulo maps it back into buttonNames; for
        // example, with 5 names a tag of 6 selects index 1.
        when (buttonNames[v.tag as Int % buttonNames.size]) {
            "call" -> {
                ma.getKglFromContext().logEvent("call_btn", null)
                // Without the permission it is only requested, with request code 0; the call is
                // not placed, so the user has to tap again after granting it.
                if (!ma.hasPermission(Manifest.permission.CALL_PHONE))
                    ActivityCompat.requestPermissions(ma,
                            arrayOf(Manifest.permission.CALL_PHONE), 0) else {
                    if (!m.phoneNumber.isNullOrEmpty()) {
                        // silent -1 asks whether to disable silent mode and calls with either
                        // answer. 0 disables silent mode and calls. 1 calls directly. Any other
                        // value does nothing, but the method still returns before the no-number
                        // toast.
                        when (m.silent) {
                            -1 -> ma.alert {
                                titleResource = R.string.title_user_silent
                                messageResource = R.string.text_user_silent
                                positiveButton(R.string.word_disable) {
                                    m.disableSilent()
                                    ma.makeCall(m.phoneNumber!!)
                                }
                                negativeButton(R.string.word_dont_disable) {
                                    ma.makeCall(m.phoneNumber!!)
                                }
                            }.show()
                            0 -> {
                                m.disableSilent()
                                ma.makeCall(m.phoneNumber!!)
                            }
                            1 -> ma.makeCall(m.phoneNumber!!)
                        }
                        return
                    }
                    val toast =
                            Toast.makeText(ma,
                                    ma.getString(R.string.toast_no_phone_number, m.name),
                                    Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
            "watch" -> {
                // The toggled state is stored on the member and mirrored in the companion flag,
                // which the adapter uses for the button's colour on the next bind.
                m.watched = !m.watched
                if (m.watched) {
                    // A walkie-talkie channel is opened only while the watch service runs.
                    if (WatchService.controller.isRunning()) WalkieTalkieManager.openChannel(m)
                    watched = true
                    // The callback reports whether watching still holds. On false, everything this
                    // branch turned on is reverted on the UI thread: the flags, the button colour
                    // and keep-screen-on.
                    m.watch {
                        if (!it) ma.runOnUiThread {
                            m.watched = false
                            watched = false
                            (v as AppCompatButton).setButtonColor(colorAccent)
                            ma.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    }
                    // The hint is shown once; UserData.watchHintShown remembers that.
                    if (!UserData.watchHintShown) {
                        PermissionDialog(7).apply {
                            setMessage(m.name)
                            show(ma.fragmentManager, "watch_hint")
                        }
                        UserData.watchHintShown = true
                    }
                    // The screen stays on while a member is watched. Both turning watching off and
                    // a failed watch clear the flag again.
                    ma.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    (v as AppCompatButton).setButtonColor(6535785.opaque)
                } else {
                    watched = false
                    ma.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    (v as AppCompatButton).setButtonColor(colorAccent)
                }
            }
            "go_home" -> {
                ma.getKglFromContext().logEvent("go_home_btn", null)
                // The callback's boolean picks the sent or error toast; it is shown via
                // runOnUiThread.
                TemplateNotification("YOUR_TEMPLATE_ID")
                        .send(
                                m.id) {
                            ma.runOnUiThread {
                                val toast = Toast.makeText(ma,
                                        if (it) R.string.go_home_sent else R.string.go_home_error,
                                        Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
            }
            "nav" -> {
                ma.getKglFromContext().logEvent("navigation_btn", null)
                // The button is drawn disabled when the location is null, but it still receives
                // taps, so this toast covers that case.
                if (m.location == null) {
                    val toast = Toast.makeText(ma, "Location unknown", Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    // If either of these two navigation packages is installed, a generic geo:
                    // query at the member's coordinates lets the system pick a handler. Only the
                    // branches below use the maps package.
                    if (isInstalled(ma, "com.waze") ||
                            isInstalled(ma, "ru.yandex.yandexnavi")) {
                        ma.startActivity(Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=${m.location!!.latitude},${m.location!!.longitude}")))
                    } else
                        if (!isInstalled(ma, "com.google.android.apps.maps")) {
                            val intent = Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                    "market://details?id=com.google.android.apps.maps"))
                            ma.startActivity(intent)
                            dismiss()
                        } else if (!ma.isPackageEnabled("com.google.android.apps.maps")) {
                            try {
                                val intent = Intent(
                                        "android.settings.APPLICATION_DETAILS_SETTINGS")
                                intent.data = Uri.parse("package:com.google.android.apps.maps")
                                ma.startActivity(intent)
                            } catch (e: Throwable) {
                                // settings screen could not be opened
                            }
                        } else {
                            // Starts turn-by-turn navigation, pinned to the maps package; a failed
                            // start is logged and the popup is still dismissed.
                            val intent =
                                    Intent("android.intent.action.VIEW", Uri.parse("google.navigation:q=" +
                                            m.location!!.latitude + ", " + m.location!!.longitude))
                            intent.setPackage("com.google.android.apps.maps")
                            try {
                                ma.startActivity(intent)
                            } catch (e: Exception) {
                                e.logThrowable()
                            }

                            dismiss()
                        }
                }
            }
            "history" -> {
                ma.getKglFromContext().logEvent("history_btn", null)
                // historyOn of 0 means history is off. The button is drawn disabled but still
                // takes taps so this toast can explain why.
                if (m.historyOn == 0) {
                    val toast = Toast.makeText(ma,
                            ma.getString(R.string.history_disabled, m.name),
                            Toast.LENGTH_SHORT)
                    toast.show()
                } else ma.showHistory(m.id!!)
            }
            "baby_monitor" -> {
                ma.getKglFromContext().logEvent("baby_monitor_btn", null)
                val sp = ma.defaultSharedPreferences
                // The call path needs premium and the hint already seen. Without premium, the
                // teaser is shown on every tap. The flag is set after the first dialog, so the
                // next tap with premium goes straight through.
                if (KGL.isPremium && sp.getBoolean("shown_about_baby_monitor", false)) {
                    if (!m.isAndroid()) {
                        ma.alert {
                            titleResource = R.string.only_android
                            positiveButton(android.R.string.ok) { it.dismiss() }
                        }.show()
                    } else if (m.fcm != null) {
                        if (!m.radioOn) {
                            PermissionDialog(5).apply {
                                setMessage(m.name)
                            }.show(ma.fragmentManager, "")
                        } else {
                            // The room id is the current user's own id, and the target member's id
                            // and fcm value are passed as extras. A member with a null fcm gets no
                            // response at all.
                            ma.startActivity<CallActivity>("org.appspot.apprtc.ROOMID" to
                                    ma.kgl.userId, "id" to m.id!!,
                                    "fcm" to m.fcm!!)
                        }
                    }
                } else {
                    if (!KGL.isPremium) PremiumTeaserDialog().show(ma.fragmentManager, "")
                    else PermissionDialog(4).show(ma.fragmentManager, "")
                    sp.putPreference("shown_about_baby_monitor" to true)
                }
            }
        }
    }

    /**
     * Binds one button per name in btns. Each holder also gets a scroll listener on the list, so
     * buttons tilt as they move past the edges.
     */
    private class ButtonsListAdapter(private val m: Member, private val colorEnabled: Int,
                                     private val colorDisabled: Int,
                                     private val clickListener: View.OnClickListener,
                                     private val btns: List<String>) :
            RecyclerView.Adapter<ButtonsListAdapter.ButtonViewHolder>() {
        override fun getItemCount(): Int {
            return btns.size
        }

        private companion object {
            // button width in pixels
            val buttonWidth by lazy { dpToPx(86) }
            val buttonWidthFloat by lazy { buttonWidth.toFloat() }
        }

        private var selectableBackgroundRes: Int = 0
        private var recyclerView: RecyclerView? = null
        private var hideBabyMonitor: Boolean = false

        /**
         * Buttons are built in code. The borderless selectable background is resolved from the
         * theme once per adapter and reused for later holders.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder =
                ButtonViewHolder(AppCompatButton(parent.context).run {
                    setPadding(0, 0, 0, 0)
                    includeFontPadding = false
                    minimumHeight = context.dip(86)
                    minimumWidth = context.dip(90)
                    if (selectableBackgroundRes == 0) {
                        val value = TypedValue()
                        parent.context.theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless,
                                value, true)
                        selectableBackgroundRes = value.resourceId
                    }
                    backgroundResource = selectableBackgroundRes
                    return@run this
                }).also {
                    // The new holder's scroll listener is registered only if the adapter is
                    // already attached; otherwise recyclerView is null and nothing is added.
                    recyclerView?.addOnScrollListener(it.scrollListener)
                }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            this.recyclerView = recyclerView
        }

        /**
         * disabled only sets the colour. The call, history and baby_monitor buttons stay clickable
         * when disabled, so onClick can explain why they are unavailable.
         */
        override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
            val buttonName = btns[position % btns.size]
            val button = holder.itemView as AppCompatButton
            val disabled = when (buttonName) {
                "call" -> {
                    button.textResource = R.string.call
                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_phone, 0, 0)
                    m.phoneNumber.isNullOrEmpty()
                }
                "nav" -> {
                    button.textResource = R.string.button_navigate
                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_navigation, 0, 0)
                    m.location == null
                }
                "stats" -> {
                    button.textResource = R.string.btn_label_stats
                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.graph, 0, 0)
                    false
                }
                "watch" -> {
                    button.textResource = R.string.btn_tracking
                    button.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_binoculars, 0, 0)
                    false
                }
                "go_home" -> {
                    button.textResource = R.string.button_go_home
                    button.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                            R.drawable.ic_home, 0, 0)
                    false
                }
                "history" -> {
                    button.textResource = R.string.button_balance
                    button.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_history_map, 0, 0)
                    m.historyOn == 0
                }
                "baby_monitor" -> {
                    button.textResource = R.string.baby_monitor
                    button.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_microphone, 0, 0)
                    !m.radioOn
                }
                else -> false
            }
            button.setButtonColor(if (disabled) colorDisabled else colorEnabled)
            button.isEnabled = disabled.not() || buttonName == "baby_monitor" || buttonName == "history" ||
                    buttonName == "call"
            when (buttonName) {
                "watch" -> {
                    // The watch button's colour depends on the shared watched flag, not on
                    // disabled, and overrides the colour set above.
                    button.setButtonColor(if (watched) 6535785.opaque else colorEnabled)
                }
            }
            // The position becomes the tag. onClick turns it back into a name, and the scroll
            // listener multiplies it by the button width.
            button.tag = position
            button.setOnClickListener(clickListener)
        }

        fun setHideBabyMonitor(hide: Boolean) {
            this.hideBabyMonitor = hide
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            // The holders' scroll listeners go with the adapter they were made for.
            recyclerView.clearOnScrollListeners()
            this.recyclerView = null
        }

        class ButtonViewHolder(val btn: AppCompatButton) : RecyclerView.ViewHolder(
                btn) {
            // rotates and shrinks buttons that are scrolled past the visible edges
            val scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // buttonOffset is the button's left edge relative to the visible area, taking
                    // each button as buttonWidth wide. visibleLimit is the last offset at which
                    // the whole button still fits.
                    val scrollX = recyclerView.computeHorizontalScrollOffset()
                    val scrollExtent = recyclerView.computeHorizontalScrollExtent()
                    val buttonSpan = buttonWidth
                    val visibleLimit = scrollExtent - buttonSpan
                    val buttonOffset = (btn.tag as? Int)?.times(buttonWidth)?.minus(
                            scrollX) ?: return
                    // While the slide animation runs (animateEnabled false), buttons are kept
                    // flat.
                    if (!animateEnabled) {
                        btn.rotationY = 0f
                        btn.scaleX = 1f
                        btn.scaleY = 1f
                    } else if (buttonOffset < 0) {
                        // Past the left edge the offset is negative, so the rotation is negative,
                        // for example -40 px gives -14 degrees. Past the right edge the overshoot
                        // gives a positive rotation: with extent 1080 and width 258 the limit is
                        // 822, and a button at tag 4 with scrollX 0 has offset 1032, so rotation
                        // is 0.35 × 210 = 73.5 and scale (258 - 73.5) / 258 ≈ 0.715.
                        btn.rotationY = 0.35f * buttonOffset
                    } else if (buttonOffset > visibleLimit) btn.rotationY = 0.35f * (buttonOffset - visibleLimit) else {
                        btn.rotationY = 0f
                        btn.scaleX = 1f
                        btn.scaleY = 1f
                        return
                    }
                    // Scale shrinks by the rotation magnitude over the button width, e.g. with
                    // buttonWidth = 258 px and rotation -14: (258 - 14) / 258 ≈ 0.946. Both axes get
                    // the same value.
                    val scaleContainer = buttonWidthFloat
                    btn.scaleX =
                            ((buttonWidth - Math.abs(btn.rotationY)) /
                                    scaleContainer)
                    btn.scaleY = btn.scaleX
                }
            }
        }
    }

    /**
     * These flags belong to the class, not to one popup, so every popup and every adapter holder
     * reads and writes the same values.
     */
    companion object {
        var animateEnabled = true
        var watched = false
    }
}

/** Colours a popup button: its label and its icon (the icon's drawable is mutated, not shared). */
private fun AppCompatButton.setButtonColor(color: Int) {
    setTextColor(color)
    // SRC_ATOP paints the colour only where the icon already has pixels, keeping its shape. Empty
    // drawable slots are null and skipped.
    compoundDrawables.filterNotNull().forEach { it.mutate().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP) }
}
