/*
 * Shows a full-screen paywall and runs in-app billing for either a monthly or yearly subscription
 * or a one-time lifetime purchase, chosen by the remote-config flag lifetime_enabled. onCreate
 * lays out seven screen rows in two columns, with promo images on the left and feature texts and
 * purchase buttons on the right, and then starts IabHelper setup. Taps go to onClick, which either
 * toggles the month/year selection or launches a purchase flow; billing results pass through
 * onActivityResult to IabHelper and then reach onPurchaseFinished. verifyPurchase confirms a
 * purchase either by waiting for the family's paydata node in the Realtime Database or through a
 * Firebase callable function. On success it persists the expiry time and finishes with RESULT_OK.
 */
package com.norleren.gl

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.google.firebase.crash.FirebaseCrash
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.hanks.htextview.line.LineTextView
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.ListenerHandle
import com.norleren.gl.drawable.CirclesDrawable
import com.norleren.gl.drawable.CurvedBitmapDrawable
import com.norleren.gl.iab.IabHelper
import com.norleren.gl.iab.IabResult
import com.norleren.gl.iab.Purchase
import com.norleren.gl.session.get
import com.norleren.gl.session.getFirebaseAnalytics
import com.norleren.gl.session.getKglFromContext as getKgl
import com.norleren.gl.session.getRemoteConfig
import gl.kid.alert.R
import java.io.Closeable
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.contentView
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.longToast
import org.jetbrains.anko.opaque
import org.jetbrains.anko.progressDialog
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.uiThread

class SubscriptionActivity: AppCompatActivity(), View.OnClickListener, IabHelper.OnIabPurchaseFinishedListener {
    private val iabHelper by lazy {
        IabHelper(this, "BASE64_PUBLIC_KEY_PLACEHOLDER")
    }

    /**
     * Only the callbacks that settle the outcome dismiss the progress dialog, and they skip it if
     * the activity is already destroyed. Subscriptions are confirmed only by watching the family's
     * paydata node. Other item types go first to the purchaseVerification6 callable with sku,
     * token and famkey.
     */
    private fun verifyPurchase(purchase: Purchase) {
        val progress = progressDialog("Server-side purchase verification...").apply { show() }
        //check lucky patcher
        if (purchase.getToken().length < 30) {
            getFirebaseAnalytics().logEvent("lucky_patcher", null)
            Toast.makeText(this, "You are using Lucky Patcher, aren't you?", Toast.LENGTH_LONG).show()
        }
        if (purchase.getItemType() == "subs") {
            // Declared before the listener so the callback can close its own registration; the
            // lambda captures the var by reference, so it sees the handle assigned after
            // addValueEventListener returns.
            var paydataCanceller: Closeable? = null
            val paydataRef = DatabaseManager.rootRef().child("/families/${getKgl().user.famKey}/paydata")
            val listener = paydataRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    // A missing snapshot is ignored and the listener stays attached until a later
                    // change makes the node exist.
                    if (snapshot != null && snapshot.exists()) {
                        if (!isDestroyed) progress.dismiss()
                        Toast.makeText(this@SubscriptionActivity, R.string.message_purchase_succes, Toast.LENGTH_LONG).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                        paydataCanceller?.close()
                        // The cast requires expire to be stored as an integer, which the database
                        // client returns as Long.
                        KGL.setExpireTimeAndPersist(snapshot.child("expire").value as Long)
                    }
                }
                override fun onCancelled(error: DatabaseError?) = Unit
            })
            paydataCanceller = ListenerHandle(listener, paydataRef)
        } else {
            FirebaseFunctions
              .getInstance()
              .getHttpsCallable("purchaseVerification6")
              .call(mapOf("sku" to purchase.getSku(), "token" to purchase.getToken(), "famkey" to getKgl().user.famKey))
                    .addOnSuccessListener {
                        // The result is read as a map. An absent error key, or a result that is
                        // not a map at all, counts as success.
                        val error = (it.data as? Map<*, *>)?.get("error")
                        if (!isDestroyed) progress.dismiss()
                        if (error != null) {
                            Toast.makeText(this@SubscriptionActivity, "Error: $error", Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@SubscriptionActivity, R.string.message_purchase_succes, Toast.LENGTH_LONG).show()
                            setResult(Activity.RESULT_OK)
                            finish()
                            // The activity has already finished, so the wait for paydata is handed
                            // to a PaydataListener that closes its own registration once the node
                            // exists.
                            val paydataRef = DatabaseManager.rootRef().child("/families/${getKgl().user.famKey}/paydata")
                            val paydataListener = PaydataListener()
                            val listener = paydataRef.addValueEventListener(paydataListener)
                            paydataListener.registration = ListenerHandle(listener, paydataRef)
                        }
                    }.addOnFailureListener {
                        if (!isDestroyed) progress.dismiss()
                        Toast.makeText(this@SubscriptionActivity, "Error: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
                    }
        }
    }
    /**
     * Looks up an already-owned purchase of sku in the billing inventory and verifies it on the UI
     * thread; if the inventory holds no purchase for that sku, nothing happens.
     */
    private fun purchaseSku(sku: String){
        // the inventory query blocks, so it runs off the UI thread
        doAsync {
            val purchase = iabHelper.queryInventory().getPurchase(sku)
            if (purchase != null) {
                uiThread { verifyPurchase(purchase) }
            }
        }
    }
    /**
     * Starts true to match the year button, which onCreate draws with the white border.
     */
    private var yearSelected = true
    /**
     * The month and year fill colours are captured in onCreate so onClick can rebuild both
     * backgrounds when the selection moves.
     */
    private var monthButtonColor = 0
    private var yearButtonColor = 0
    /**
     * Replaced in onStop because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private var timer = Timer()
    /**
     * Stays null in lifetime mode, where the label row is not built and the timer is not started.
     */
    private var premiumLabel: LineTextView? = null
    /**
     * Flips on every timer tick and keeps its value across stop and start, so the alternation
     * resumes where it left off.
     */
    private var showTrialText = false
    /**
     * On failure, code 1 is ignored silently, 2 and 3 ask the user to check the connection and 4
     * asks for an update. Code 7 hands over to purchaseSku with the one-time SKU, so an existing
     * purchase is verified instead. A success without a Purchase object does nothing.
     */
    override fun onPurchaseFinished(result: IabResult, info: Purchase?) {
        if (result.isFailure()) {
            when (result.getResponse()) {
                1 -> Unit
                2, 3 -> longToast("Service not available. Check internet connection")
                4 -> longToast("This offer no longer valid. Update application")
                7 -> purchaseSku(getRemoteConfig()["one_time_id"]!!.asString())
                else -> longToast(R.string.message_purchase_failed)
            }
        } else if (info != null) verifyPurchase(info)

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // IabHelper gets the result first and recognises the ALERT or ONETIME request code it
        // launched with; any result it does not claim goes to the default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * In lifetime mode, any tapped view starts the one-time purchase and tags are ignored.
     * Otherwise tag 4 or 5 only changes the selected period and repaints the buttons. Any other
     * Int tag, which is the row-6 button, buys the selected period, and views without an Int tag
     * are ignored.
     */
    override fun onClick(view: View) {
        if (isLifetimeEnabled()){
                val sku = getRemoteConfig()["one_time_id"]!!.asString()
                try {
                    iabHelper.launchPurchaseFlow(this, sku, "inapp", null, ONETIME, this, getKgl().familyKey)
                } catch (e: Exception){ }
        } else {
            val tag = view.tag as? Int ?: return
            when (tag) {
                MONTHS -> yearSelected = false
                YEARS -> yearSelected = true
                else -> {
                    // Example: with the year selected and the year_sku lookup yielding null, the
                    // flow is launched for year_without_trial.
                    val sku =
                            if (yearSelected) getRemoteConfig()["year_sku"]?.asString()
                                    ?: "year_without_trial"
                            else getRemoteConfig()["month_sku"]?.asString()
                                    ?: "month_without_trial"
                    try {
                        iabHelper.launchSubscriptionPurchaseFlow(this, sku, ALERT, this, getKgl().user.famKey)
                    } catch (e: Exception) {
                        FirebaseCrash.report(e)
                    }
                    // Returns early so the border repaint below runs only after a period change.
                    return
                }
            }
            // Found by the tags set in onCreate, where each button's tag equals its row index.
            val yearBtn = contentView!!.findViewWithTag<Button>(YEARS)
            val monthBtn = contentView!!.findViewWithTag<Button>(MONTHS)
            // the selected period gets a white border, the other one a plain background
            if (yearSelected) {
                yearBtn.background = GradientDrawable().apply {
                    setColor(yearButtonColor)
                    setStroke(dip(2), Color.WHITE)
                }
                monthBtn.backgroundColor = monthButtonColor
            } else {
                monthBtn.background = GradientDrawable().apply {
                    setColor(monthButtonColor)
                    setStroke(dip(2), Color.WHITE)
                }
                yearBtn.backgroundColor = yearButtonColor
            }
        }
    }
    companion object {
        /** True while the paywall is on screen (the drawer's premium row stops its animation). */
        var isActive = false
        /**
         * Request codes for the subscription and one-time flows; onActivityResult depends on
         * IabHelper recognising them.
         */
        private const val ALERT = 123
        private const val ONETIME = 124
        /**
         * Each is both a row index in the right column and the tag of that row's button, so
         * onCreate and onClick rely on the two staying equal.
         */
        private const val MONTHS = 4
        private const val YEARS = 5
        /**
         * Indices 0–5 fill the overlapping images in the left column, and index 6 is the bottom
         * image that onCreate adds first.
         */
        private val promoImages = mutableListOf(R.drawable.promo_1,
                R.drawable.prem_2, R.drawable.prem_3, R.drawable.prem_4,  R.drawable.promo_0,
                R.drawable.prem_5, R.drawable.prem_7)
        /**
         * Read from remote config on every call rather than cached, so onCreate, onClick and
         * onStart each consult it again.
         */
        fun isLifetimeEnabled() = getRemoteConfig()["lifetime_enabled"]!!.asBoolean()
    }
    /**
     * Both lists hold seven ids, one per screen row, and only rows 4–6 differ between modes. In
     * lifetime mode row 6 is a format string that takes the one-time price.
     */
    private fun getPremiumTextIds() =
        if (isLifetimeEnabled()) mutableListOf(R.string.text_premium_1,R.string.text_premium_2,R.string.text_premium_3,R.string.text_premium_4,
            R.string.text_premium_5_alt,
            R.string.text_premium_6_alt,
            R.string.text_premium_7_alt)
                        else mutableListOf(R.string.text_premium_1,R.string.text_premium_2,R.string.text_premium_3,R.string.text_premium_4,
            R.string.text_premium_5,
            R.string.text_premium_6,
            R.string.text_premium_7)
    @SuppressLint("ResourceType", "InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is split into seven rows and two columns. Example: a 1080×1920 display gives
        // stepY ≈ 274.3, an image height stepYButton ≈ 548.6 and a column width stepX = 540.
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        val stepY = size.y / 7f
        val stepYButton = 2 * stepY
        val stepX = size.x / 2f
        frameLayout {
            background = CirclesDrawable()
            imageView {
                // Added first, so the images added later draw above it. It covers rows 5–6 at the
                // bottom of the left column, with a 2dp white frame made from padding over a white
                // background.
                imageResource = promoImages[6]
                scaleType = ImageView.ScaleType.FIT_XY
                y = 5 * stepY
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                val margin = dip(2)
                setPadding(margin, margin, margin, margin)
                backgroundColor = Color.WHITE
            }.apply { layoutParams = FrameLayout.LayoutParams(stepX.toInt(), stepYButton.toInt())}
            // Each image is two rows tall but sits one row above its index, so neighbours overlap
            // by one row and image 0 starts at -stepY, above the screen top. Later FrameLayout
            // children draw on top, so adding from 5 down to 0 puts lower indices over higher
            // ones.
            for (i in 5 downTo 0) imageView {
                CurvedBitmapDrawable(BitmapFactory.decodeResource(this.resources, promoImages[i])).also {  setImageDrawable(it) }
                y = i * stepY - stepY
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }.apply { layoutParams = FrameLayout.LayoutParams(stepX.toInt(), stepYButton.toInt())}
            // Each row takes the previous row's colour passed through colorWithOffset, starting
            // from the last palette colour, so the month and year colours depend on their row
            // position.
            var color = CirclesDrawable.getPalette().last()
            getPremiumTextIds().forEachIndexed { i, it ->
                color = CirclesDrawable.Companion.colorWithOffset(color)
                // && binds tighter than ||. In lifetime mode, rows 0–5 are texts and only row 6 is
                // a button; otherwise rows 0–3 are texts and rows 4–6 are buttons.
                if (isLifetimeEnabled() && i < 6 || !isLifetimeEnabled() && i < 4) textView {
                    val textStr = getString(it)
                    // the part after the colon goes to its own line in a smaller size
                    if (textStr.contains(':')) {
                        // Swapping one character for another keeps the length, so the colon index
                        // taken from textStr still marks where the smaller text starts. Example:
                        // "Alerts: on all devices" becomes two lines, smaller from index 7 on.
                        // Only the first colon decides where the span begins.
                        text = SpannableString(textStr.replace(':', '\n')).apply {
                            setSpan(RelativeSizeSpan(0.8f), textStr.indexOf(':') + 1, textStr.length, 0)
                        }
                    } else text = textStr
                    x = stepX
                    y = i*stepY
                    gravity = Gravity.CENTER
                    val margin = dip(8)
                    setPadding(margin, margin, margin, margin)
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    backgroundColor = color
                }.apply { layoutParams = FrameLayout.LayoutParams(stepX.toInt(), stepY.toInt()) }
                else button {
                    x = stepX
                    y = i * stepY
                    gravity = Gravity.CENTER
                    val margin = dip(8)
                    setPadding(margin, margin, margin, margin)
                    setTypeface(Typeface.DEFAULT_BOLD)
                    textSize = 16f
                    // The row index becomes the tag that onClick switches on.
                    setTag(i)
                    if (isLifetimeEnabled()){
                        text = getString(getPremiumTextIds()[i], getRemoteConfig()["one_time_price"]!!.asString())
                        // This replaces all four 8dp paddings set above with only a 14dp bottom
                        // padding, so the price text sits higher in the button.
                        setPadding(0, 0, 0, dip(14))
                    }
                    setOnClickListener(this@SubscriptionActivity)
                    when (i) {
                        MONTHS -> {
                            // The price fallbacks apply when the remote-config lookup yields null.
                            // The month button starts plain and the year button below gets the
                            // white border, matching yearSelected starting as true.
                            text = getString(it, getRemoteConfig()["month_price"]?.asString()
                                            ?: "3.50" )
                            backgroundColor = color
                            monthButtonColor = color
                        }
                        YEARS -> {
                            text = getString(it, getRemoteConfig()["year_price"]?.asString() ?: "29.50", getRemoteConfig()["benefit"]?.asString() ?: "30%")
                            setBackground(GradientDrawable().apply {
                                setColor(color)
                                setStroke(dip(2), Color.WHITE)
                            })
                            yearButtonColor = color
                        }
                        // Row 6 is the buy button. In subscription mode its text stays empty, and
                        // the animated label added below lies over it.
                        6 -> backgroundColor = 0xB051.opaque
                    }
                    setTextColor(Color.WHITE)
                }.apply { layoutParams = FrameLayout.LayoutParams(stepX.toInt(), stepY.toInt()) }
            }
            // Added after the buttons so it draws over row 6; its height is dip(24) short of a
            // full row.
            if (!isLifetimeEnabled()) relativeLayout {
                x = stepX
                y = 6 * stepY
                premiumLabel = include<LineTextView>(R.layout.try_premium) {
                    textResource = R.string.text_premium_7
                    setLineColor(Color.WHITE)
                }.apply { layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) } }
            }.apply { layoutParams = FrameLayout.LayoutParams(stepX.toInt(), stepY.toInt() - dip(24)) }
        }
        // Setup starts only after the views exist, and only a failed setup is reported, through
        // IabSetupLogger.
        iabHelper.startSetup(IabSetupLogger)
        // This default covers a back press and any path that does not reach a verified purchase;
        // the verification callbacks replace it with RESULT_OK before finish().
        setResult(Activity.RESULT_CANCELED)
    }

    override fun onDestroy() {
        super.onDestroy()
        // dispose runs after super.onDestroy, and any Throwable it raises is swallowed.
        try { iabHelper.dispose() } catch (e: Throwable) { }
    }

    override fun onStart() {
        super.onStart()
        // The task runs on the timer's own thread, so the text change is posted to the UI thread.
        // With delay 0 and a 2000 ms period, the first tick shows text_premium_7 at once because
        // showTrialText starts false, the next shows word_try, and they keep alternating.
        if (!isLifetimeEnabled()) timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread{
                    if (showTrialText) premiumLabel?.animateText(getString(R.string.word_try))
                    else premiumLabel?.animateText(getString(R.string.text_premium_7))
                    showTrialText = !showTrialText
                }
            }
        }, 0, 2000)
        getFirebaseAnalytics().logEvent("premium_activity_launched", null)
        // Set here and cleared in onStop, so isActive follows visibility rather than creation.
        isActive = true
    }
    override fun onStop() {
        super.onStop()
        isActive = false
        // cancel() drops the toggle task, and the fresh Timer lets the next onStart schedule it
        // again.
        timer.cancel()
        timer = Timer()
    }
}
