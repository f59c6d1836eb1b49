/*
 * Builds a dialog from code that advertises the premium subscription: a centred title, a
 * description sized to fit, and a tappable box that opens SubscriptionActivity. onCreateDialog
 * delegates to buildDialog, which saves the box's animated LineTextView in textView. onStart uses
 * that view to start a Timer that swaps the box text every 2000 ms on the UI thread, and onStop
 * cancels the Timer. The state the ticks share is the showTryText toggle, which is read and
 * flipped on each successful tick.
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
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.hanks.htextview.line.LineTextView
import com.norleren.gl.SubscriptionActivity
import com.norleren.gl.drawable.CirclesDrawable

import gl.kid.alert.R

import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.dip
import org.jetbrains.anko.opaque
import org.jetbrains.anko.textResource
import org.jetbrains.anko.`$$Anko$Factories$CustomViews`
import org.jetbrains.anko.`$$Anko$Factories$Sdk25View`
import org.jetbrains.anko.`$$Anko$Factories$Sdk25ViewGroup`
import org.jetbrains.anko.internals.AnkoInternals

class PremiumTeaserDialog : DialogFragment() {

  /**
   * Each view is made with an Anko factory on a wrapped context, attached with
   * AnkoInternals.addView, and only then given layout params. Each section is a RelativeLayout 300
   * dp wide, stacked in the vertical root. The AlertDialog is returned unshown, and the
   * DialogFragment shows it.
   */
  @SuppressLint("RestrictedApi", "WrongConstant")
  fun buildDialog(savedState: Bundle?) : AlertDialog {

    val builder = AlertDialog.Builder(activity, R.style.DialogTransparent)
    val context: Context = activity

    // vertical root layout
    val root = `$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY.invoke(AnkoInternals.wrapContextIfNeeded(context, R.style.CirclesOverlay)) as _LinearLayout
    root.background = CirclesDrawable(root.context.dip(16))
    // textHeight is shared by the description view and its box, so both are 300 dp tall and
    // autosizing has a fixed height to fit into.
    val textHeight = root.context.dip(300)

    // title
    val titleBox = `$$Anko$Factories$Sdk25ViewGroup`.RELATIVE_LAYOUT.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0)) as _RelativeLayout
    val title = `$$Anko$Factories$Sdk25View`.TEXT_VIEW.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(titleBox), 0)) as TextView
    title.id = R.id.textView13
    title.textSize = 18f
    title.setText(R.string.baby_monitor)
    AnkoInternals.addView(titleBox, title)
    // The title is a fixed 30 dp tall, centred in a box whose height wraps it plus its vertical
    // margins.
    val titleHeight = titleBox.context.dip(30)
    val titleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, titleHeight)
    titleParams.addRule(RelativeLayout.CENTER_IN_PARENT)
    titleParams.margin = titleBox.context.dip(8)
    // margin sets all four sides to 8 dp, and verticalMargin then overrides top and bottom to 16
    // dp, leaving 8 dp left and right.
    titleParams.verticalMargin = titleBox.context.dip(16)
    title.layoutParams = titleParams
    AnkoInternals.addView(root, titleBox)
    titleBox.layoutParams = LinearLayout.LayoutParams(root.context.dip(300), LinearLayout.LayoutParams.WRAP_CONTENT)

    // description text
    val textBox = `$$Anko$Factories$Sdk25ViewGroup`.RELATIVE_LAYOUT.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0)) as _RelativeLayout
    val text = AppCompatTextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(textBox), 0))
    text.textResource = R.string.baby_monitor_text
    // Default uniform autosizing is turned on first, and the explicit configuration on the next
    // call replaces its range.
    text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
    // Uniform autosize runs from 11 to 18 sp in 1 sp steps, fitted into height textHeight.
    text.setAutoSizeTextTypeUniformWithConfiguration(11, 18, 1, TypedValue.COMPLEX_UNIT_SP)
    text.gravity = Gravity.CENTER
    text.textAlignment = View.TEXT_ALIGNMENT_CENTER
    AnkoInternals.addView(textBox, text)
    val textParams = RelativeLayout.LayoutParams(textBox.context.dip(300), textHeight)
    textParams.margin = textBox.context.dip(16)
    textParams.addRule(RelativeLayout.CENTER_IN_PARENT)
    text.layoutParams = textParams
    AnkoInternals.addView(root, textBox)
    textBox.layoutParams = LinearLayout.LayoutParams(root.context.dip(300), textHeight)

    // animated "try premium" button
    val tryBox = `$$Anko$Factories$Sdk25ViewGroup`.RELATIVE_LAYOUT.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(root), 0)) as _RelativeLayout
    val boxPadding = tryBox.context.dip(16)
    tryBox.setPadding(boxPadding, boxPadding, boxPadding, boxPadding)
    // With clipping off, the child may draw outside its own bounds into the 16 dp padding of the
    // box.
    tryBox.clipToPadding = false
    tryBox.clipChildren = false
    val inflater = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(tryBox), 0)
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // tryBox is passed so its layout params apply, but attachToRoot is false, so the view is added
    // only once, by the addView call below.
    val tryText = inflater.inflate(R.layout.try_premium, tryBox, false) as LineTextView
    tryText.textResource = R.string.text_premium_7
    tryText.setLineColor(45137.opaque)
    val textPadding = tryText.context.dip(8)
    tryText.setPadding(textPadding, textPadding, textPadding, textPadding)
    AnkoInternals.addView(tryBox, tryText)
    tryText.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
    // Storing the view is what lets onStart begin the alternation. If buildDialog has not run,
    // textView stays null and no timer is made.
    textView = tryText
    // The whole box, not only the text, is the click target. It starts SubscriptionActivity with
    // no extras and does not dismiss the dialog.
    tryBox.setOnClickListener {
      AnkoInternals.internalStartActivity(activity, SubscriptionActivity::class.java, arrayOf<Pair<String, Any?>>())
    }
    AnkoInternals.addView(root, tryBox)
    // The box is 300 by 80 dp. The text fills it inside the box's 16 dp padding and keeps its own
    // 8 dp padding.
    tryBox.layoutParams = LinearLayout.LayoutParams(root.context.dip(300), root.context.dip(80))

    AnkoInternals.addView(context, root)
    builder.setView(root)
    return builder.create()
  }

  private var textView : LineTextView?=null
  /**
   * A cancelled java.util.Timer cannot schedule again, so each onStart makes a new Timer and each
   * cancel below drops it.
   */
  private var timer: Timer? = null
  /**
   * With false, the next tick shows text_premium_7. So the first tick, at delay 0, re-shows the
   * inflated text, word_try follows at 2 s, and the two keep alternating.
   */
  private var showTryText = false

  /**
   * DialogFragment calls this while creating, before onStart, so textView is already set when
   * onStart checks it.
   */
  override fun onCreateDialog(savedState:Bundle?) : Dialog {
    return buildDialog(savedState)
  }

  override fun onStart() {
    super.onStart()
    if (textView!=null) {
      // alternates the button text every two seconds
      timer = Timer().apply { scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
          // TimerTask runs on the timer's background thread. The text change is posted to the
          // activity's UI thread and skipped when activity is null.
          activity?.let {
            it.runOnUiThread {
              try {
                  if (showTryText) {
                    // getString throws IllegalStateException when the fragment is not attached,
                    // which the catch below handles by ending the timer.
                    textView?.animateText(this@PremiumTeaserDialog.getString(R.string.word_try))
                  } else {
                    textView?.animateText(this@PremiumTeaserDialog.getString(R.string.text_premium_7))
                  }
                  // The toggle flips only after animateText was reached without an exception.
                  showTryText = !showTryText
              } catch (e: IllegalStateException) {
                // fragment no longer attached - stop the timer
                timer?.cancel()
                timer = null
              }
            }
          }
        }
      },0,2000) }
    }
  }

  override fun onStop() {
    super.onStop()
    // Cancelling stops ticks while the dialog is not visible; the next onStart schedules on a new
    // Timer.
    timer?.cancel()
    timer = null
  }

}
