/*
 * Shows an upgrade dialog with a title, an auto-sized message and a tappable banner whose text
 * keeps swapping between two strings. onAttach logs an analytics event, and onCreateDialog builds
 * the view with Anko and keeps the banner view in animatedText. onStart then runs a Timer that
 * flips showingTry on the UI thread each tick, and onStop cancels that Timer. Tapping the banner
 * opens SubscriptionActivity and dismisses the dialog.
 */
package com.norleren.gl.FrontEnd

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import com.hanks.htextview.line.LineTextView
import com.norleren.gl.SubscriptionActivity
import com.norleren.gl.drawable.CirclesDrawable
import com.norleren.gl.session.getFirebaseAnalytics
import gl.kid.alert.R
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

/**
 * A firstLineResId of 0 leaves out the first message line; secondLineResId is always shown.
 */
class UpgradePremiumDialog @SuppressLint("ValidFragment") constructor(
        private val firstLineResId: Int = 0,
        private val secondLineResId: Int = R.string.text_upgrade_to_premium) : DialogFragment(){
    /**
     * Read only in onCreateDialog, so setTitle must be called before the dialog is built.
     */
    private var titleResId = 0
    private var animatedText: LineTextView? = null
    /**
     * When true, the next tick shows word_try; when false, it shows text_premium_7.
     */
    private var showingTry = false
    private var timer: Timer? = null

    // A title of 0 shows the default product title
    fun setTitle(titleResId: Int) {
        this.titleResId = titleResId
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // With a null context nothing is logged, and a null analytics instance also skips the
        // event.
        if (context != null){
            val analytics = context.getFirebaseAnalytics()
            analytics?.logEvent("premium_request_dialog", null)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(ctx, R.style.DialogTransparent)
        val globalAlertDialogView = ContextThemeWrapper(ctx, R.style.CirclesOverlay).verticalLayout {
            background = CirclesDrawable(dip(16))

            relativeLayout {
                textView {
                    setId(R.id.textView13)
                    if (titleResId == 0)
                        text = "GeoLoc Premium"
                    else
                        textResource = titleResId
                    textSize = 18f
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, dip(30)){
                    centerInParent()
                    margin = dip(8)
                    verticalMargin = dip(16)
                }
            }.lparams(dip(300), ViewGroup.LayoutParams.WRAP_CONTENT)

            relativeLayout {
                ankoView({ AppCompatTextView(it) }, 0) {
                    // With firstLineResId 0 the text is just the second string; otherwise it is
                    // the first string, a newline, then the second.
                    text = (if (firstLineResId != 0) getString(firstLineResId) + "\n" else "") + getString(secondLineResId)
                    gravity = Gravity.CENTER
                    setAutoSizeTextTypeWithDefaults(android.widget.TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                    // The text shrinks from 18 sp down to 11 sp, in 1 sp steps, until it fits the
                    // 300 by 225 dp box.
                    setAutoSizeTextTypeUniformWithConfiguration(11, 18, 1, TypedValue.COMPLEX_UNIT_SP)
                    textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER
                }.lparams(dip(300), dip(225)){
                    centerInParent()
                    margin = dip(16)
                }
            }.lparams(dip(300), dip(225))

            relativeLayout {
                setOnClickListener {
                    startActivityForResult<SubscriptionActivity>(7)
                    dismiss()
                }
                padding = dip(16)
                clipToPadding = false
                clipChildren = false
                // This inflates try_premium into this layout as a LineTextView, and keeps the
                // reference for the timer.
                animatedText = include<LineTextView>(R.layout.try_premium) {
                    textResource = R.string.text_premium_7
                    // opaque sets the alpha byte to FF, so the line color is 0xFF00B051.
                    setLineColor(0xB051.opaque)
                }.lparams(matchParent, matchParent)
            }.lparams(dip(300), dip(80))
        }
        builder.setView(globalAlertDialogView)
        return builder.create()

    }

    override fun onStart() {
        val mContext = this
        // TimerTask runs on the Timer's background thread, so the view work is posted to the UI
        // thread. If there is no activity, that tick does nothing.
        val task = object : TimerTask() {
            override fun run() {
                mContext.activity?.runOnUiThread {
                    try {
                        // showingTry starts false, so the first tick animates text_premium_7,
                        // which is the text already shown, and sets the flag to true. The next
                        // tick, 2000 ms later, shows word_try.
                        if (showingTry) {
                            animatedText?.animateText(getString(R.string.word_try))
                        } else {
                            animatedText?.animateText(getString(R.string.text_premium_7))
                        }
                        showingTry = !showingTry
                    }catch (e: IllegalStateException){
                        // getString throws IllegalStateException once the fragment is detached;
                        // the loop stops.
                        timer?.cancel()
                        timer = null
                    }
                }
            }
        }

        animatedText?.let {
            // animatedText is only set once onCreateDialog has built the view. The first swap is
            // immediate, then the text alternates every 2000 ms, on a timer made for this start.
            timer = Timer().apply { scheduleAtFixedRate(task, 0, 2000) }
        }

        super.onStart()
    }

    override fun onStop() {
        timer?.cancel()
        // A cancelled Timer cannot schedule again; the next onStart makes a fresh one.
        timer = null
        super.onStop()
    }
}
