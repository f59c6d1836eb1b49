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

import org.b.a.ag
import org.b.a.ai
import org.b.a.p
import org.b.a.r
import org.b.a.s
import org.b.a.u

/**
 * Builds its view in code. While started, the try button's text alternates every two seconds.
 */
class PremiumTeaserDialog : DialogFragment() {

  @SuppressLint("RestrictedApi", "WrongConstant")
  fun buildDialog(savedState: Bundle?) : AlertDialog {

    val builder = AlertDialog.Builder(activity, R.style.DialogTransparent)
    val context: Context = activity

    // vertical root layout
    val root = org.b.a.a_2.a_5.a().invoke(org.b.a.b.a_2.a.a(context, 0)) as ag
    root.background = CirclesDrawable(r.a(root.context, 16))
    val h = r.a(root.context, 300)

    // title
    val titleBox = org.b.a.c_2.a_5.d().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(root), 0)) as ai
    val title = org.b.a.b_2.a_5.h().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(titleBox), 0)) as TextView
    title.id = R.id.textView13
    title.textSize = 18f
    title.setText(R.string.baby_monitor)
    org.b.a.b.a_2.a.a(titleBox, title)
    val titleHeight = r.a(titleBox.context, 30)
    val titleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, titleHeight)
    titleParams.addRule(RelativeLayout.CENTER_IN_PARENT)
    p.c(titleParams, r.a(titleBox.context, 8))
    p.a(titleParams, r.a(titleBox.context, 16))
    title.layoutParams = titleParams
    org.b.a.b.a_2.a.a(root, titleBox)
    titleBox.layoutParams = LinearLayout.LayoutParams(r.a(root.context, 300), LinearLayout.LayoutParams.WRAP_CONTENT)

    // description text
    val textBox = org.b.a.c_2.a_5.d().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(root), 0)) as ai
    val text = AppCompatTextView(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(textBox), 0))
    u.c(text, R.string.baby_monitor_text)
    text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
    // Uniform autosize runs from 11 to 18 sp in 1 sp steps, fitted into height h.
    text.setAutoSizeTextTypeUniformWithConfiguration(11, 18, 1, TypedValue.COMPLEX_UNIT_SP)
    text.gravity = Gravity.CENTER
    text.textAlignment = View.TEXT_ALIGNMENT_CENTER
    org.b.a.b.a_2.a.a(textBox, text)
    val textParams = RelativeLayout.LayoutParams(r.a(textBox.context, 300), h)
    p.c(textParams, r.a(textBox.context, 16))
    textParams.addRule(RelativeLayout.CENTER_IN_PARENT)
    text.layoutParams = textParams
    org.b.a.b.a_2.a.a(root, textBox)
    textBox.layoutParams = LinearLayout.LayoutParams(r.a(root.context, 300), h)

    // animated "try premium" button
    val tryBox = org.b.a.c_2.a_5.d().invoke(org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(root), 0)) as ai
    val boxPadding = r.a(tryBox.context, 16)
    tryBox.setPadding(boxPadding, boxPadding, boxPadding, boxPadding)
    // With clipping off, the child can draw into the 16-unit padding instead of being cut at its
    // own bounds.
    tryBox.clipToPadding = false
    tryBox.clipChildren = false
    val inflater = org.b.a.b.a_2.a.a(org.b.a.b.a_2.a.a(tryBox), 0)
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // attachToRoot is false because the next lines add the view with its own layout params.
    val tryText = inflater.inflate(R.layout.try_premium, tryBox, false) as LineTextView
    u.c(tryText, R.string.text_premium_7)
    tryText.setLineColor(s.a(45137))
    val textPadding = r.a(tryText.context, 8)
    tryText.setPadding(textPadding, textPadding, textPadding, textPadding)
    org.b.a.b.a_2.a.a(tryBox, tryText)
    tryText.layoutParams = RelativeLayout.LayoutParams(p.a(), p.a())
    // onStart animates only when this is set, that is, after buildDialog has run.
    textView = tryText
    tryBox.setOnClickListener {
      org.b.a.b.a_2.b(activity, SubscriptionActivity::class.java, arrayOf<Pair<String, Any?>>())
    }
    org.b.a.b.a_2.a.a(root, tryBox)
    tryBox.layoutParams = LinearLayout.LayoutParams(r.a(root.context, 300), r.a(root.context, 80))

    org.b.a.b.a_2.a.a(context, root)
    builder.setView(root)
    return builder.create()
  }

  private var textView : LineTextView?=null
  /**
   * A cancelled java.util.Timer cannot schedule again, so every cancel below is followed by a new
   * Timer.
   */
  private var timer = Timer()
  private var showTryText = false

  override fun onCreateDialog(savedState:Bundle?) : Dialog {
    return buildDialog(savedState)
  }

  override fun onStart() {
    super.onStart()
    if (textView!=null) {
      // alternates the button text every two seconds
      timer.scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
          // A null activity skips the tick but leaves the timer running.
          activity?.let {
            it.runOnUiThread {
              try {
                  if (showTryText) {
                    // getString throws IllegalStateException once the fragment is detached.
                    textView?.animateText(this@PremiumTeaserDialog.getString(R.string.word_try))
                  } else {
                    textView?.animateText(this@PremiumTeaserDialog.getString(R.string.text_premium_7))
                  }
                  // The flag starts false, so the first tick shows text_premium_7 again and the
                  // second shows word_try. It is not reset on stop.
                  showTryText = !showTryText
              } catch (e: IllegalStateException) {
                // fragment no longer attached - stop the timer
                timer.cancel()
                timer = Timer()
              }
            }
          }
        }
      },0,2000)
    }
  }

  override fun onStop() {
    super.onStop()
    // Cancelling stops ticks while the dialog is not visible, and the new Timer lets the next
    // onStart schedule again.
    timer.cancel()
    timer = Timer()
  }

}
