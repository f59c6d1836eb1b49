/*
 * Watches the family's paydata node in Firebase while MainActivity is started, and shows Alerter
 * banners about the subscription. In init it observes the activity lifecycle. onStart attaches a
 * value listener and keeps a Closeable handle to it, and onStop or an expired result closes that
 * handle. Each update stores the expire time first. If premium is then active, it resets the hide
 * counter, grants premium, and may show a once-a-day grace warning. Otherwise, unless the
 * subscription is cancelled, it shows the expired banner. warningShown limits that banner to once
 * per instance and stops later starts from listening again.
 */
package com.norleren.gl.FrontEnd

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Intent
import android.text.format.DateFormat
import android.view.View

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.SubscriptionActivity
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.ListenerHandle
import com.norleren.gl.backend.UserData
import com.norleren.gl.session.getKglFromActivity

import gl.kid.alert.R

import java.io.Closeable
import java.util.Date

import com.tapadoo.alerter.Alerter
import com.tapadoo.alerter.OnHideAlertListener
import org.jetbrains.anko.opaque

class SubscriptionEndAlerter(private val ma: MainActivity) : LifecycleObserver {

    /**
     * Non-null only while a listener is attached; closing it detaches the listener.
     */
    private var listenerHandle: Closeable? = null
    private var warningShown = false

    init {
        ma.lifecycle.addObserver(this)
    }

    private fun showGraceWarning(expireTime:Long) {
        // shown at most once a day
        if (com.droid.extensions.time.now() - UserData.graceLastTimeShown >= 86400000L) {
            UserData.graceLastTimeShown = com.droid.extensions.time.now()
            val exp = Date(expireTime)
            // The expiry is formatted in the device's short date style and inserted into
            // warn_grace_text.
            val formatString = DateFormat.getDateFormat(ma).format(exp)
            Alerter.create(ma).setIcon(R.drawable.ic_warning_white).setTitle( ma.getString(R.string.warn_sub_expired)).
                    setText( ma.getString(R.string.warn_grace_text, formatString) ).
                    setBackgroundColorInt( 38536.opaque )
                    .enableIconPulse( true )
                    .setOnClickListener( View.OnClickListener { Alerter.clearCurrent(ma) } )
                    .enableVibration( true )
                    .enableInfiniteDuration( true )
                    .enableSwipeToDismiss()
                    .show() // just info - a click only hides the alert
        }
    }

    private fun showExpiredWarning() {
        // The first expired snapshot ends listening. Once warningShown is true, later onStart
        // calls do not attach again.
        listenerHandle?.close()
        listenerHandle = null
        // neverShowSubscriptionAlert rises by one each time the banner hides, so the banner shows
        // only while it is 0 or 1. An active premium resets it to 0.
        if (!warningShown && UserData.neverShowSubscriptionAlert < 2) {
            warningShown = true
            Alerter.create(ma).setIcon(R.drawable.ic_warning_white).setTitle(ma.getString(R.string.warn_sub_expired))
                    .setText(ma.getString(R.string.warn_sub_expired_text))
                    .enableIconPulse(true)
                    .setBackgroundColorInt(15283777.opaque)
                    .setOnClickListener(View.OnClickListener {
                        ma.startActivity(Intent(ma, SubscriptionActivity::class.java))
                        Alerter.clearCurrent(ma)
                    })
                    .setOnHideListener(OnHideAlertListener { UserData.neverShowSubscriptionAlert++ }) // counts how often the alert was hidden
                    .enableVibration(true)
                    .enableInfiniteDuration(true)
                    .enableSwipeToDismiss()
                    .show()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // Any leftover handle is closed first, so repeated starts do not stack listeners.
        listenerHandle?.close()
        if (!warningShown) {
            // The path is families/<familyKey>/paydata.
            val l = DatabaseManager.rootRef().child("families").child(ma.getKglFromActivity().familyKey).child("paydata")
            val listener = object : ValueEventListener {
                // Errors are ignored here.
                override fun onCancelled(error: DatabaseError?) {}

                override fun onDataChange(snapshot: DataSnapshot?) {
                    if (snapshot != null && snapshot.hasChild("expire")) {
                        // The expire value is cast to Long and stored before isPremiumActive is
                        // read.
                        KGL.setExpireTimeAndPersist(snapshot.child("expire").value as Long)
                        if (KGL.isPremiumActive) {
                            UserData.neverShowSubscriptionAlert = 0
                            ma.onPremiumGranted()
                            // The grace warning needs no canceled child and a grace child equal to
                            // true.
                            if (!snapshot.hasChild("canceled") && snapshot.hasChild("grace") && snapshot.child("grace").value == true) {
                                showGraceWarning(KGL.expireTime)
                            }
                        } else if (!snapshot.hasChild("canceled")) {
                            // A lapsed subscription that has a canceled child shows no banner.
                            showExpiredWarning()
                        }
                    }
                }

            }
            val query: Query = l
            query.addValueEventListener(listener)
            // The handle pairs the listener with its query so that close can detach it.
            listenerHandle = ListenerHandle(listener, query)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        listenerHandle?.close()
        listenerHandle = null
    }

}
