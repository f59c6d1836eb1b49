// Replacement for Anko (not served here): works in this process. The view factories (also called from
// the app's Java code) and the DSL builders the app uses.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.ViewManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

object `$$Anko$Factories$Sdk25View` {
    val BUTTON = { ctx: Context -> Button(ctx) }
    val CHECK_BOX = { ctx: Context -> CheckBox(ctx) }
    val EXPANDABLE_LIST_VIEW = { ctx: Context -> ExpandableListView(ctx) }
    val IMAGE_VIEW = { ctx: Context -> ImageView(ctx) }
    val LIST_VIEW = { ctx: Context -> ListView(ctx) }
    val RADIO_BUTTON = { ctx: Context -> RadioButton(ctx) }
    val SEEK_BAR = { ctx: Context -> SeekBar(ctx) }
    val TEXT_VIEW = { ctx: Context -> TextView(ctx) }
}

object `$$Anko$Factories$Sdk25ViewGroup` {
    val FRAME_LAYOUT = { ctx: Context -> _FrameLayout(ctx) }
    val LINEAR_LAYOUT = { ctx: Context -> _LinearLayout(ctx) }
    val RADIO_GROUP = { ctx: Context -> _RadioGroup(ctx) }
    val RELATIVE_LAYOUT = { ctx: Context -> _RelativeLayout(ctx) }
}

inline fun ViewManager.button(init: Button.() -> Unit): Button =
        ankoView(`$$Anko$Factories$Sdk25View`.BUTTON, 0, init)

inline fun ViewManager.checkBox(text: Int, init: CheckBox.() -> Unit): CheckBox =
        ankoView(`$$Anko$Factories$Sdk25View`.CHECK_BOX, 0) {
            // This stub sets the text before init, so a text set in init wins. Anko runs init
            // first and then sets this text, so there the argument wins.
            setText(text)
            init()
        }

inline fun ViewManager.expandableListView(init: ExpandableListView.() -> Unit): ExpandableListView =
        ankoView(`$$Anko$Factories$Sdk25View`.EXPANDABLE_LIST_VIEW, 0, init)

inline fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView =
        ankoView(`$$Anko$Factories$Sdk25View`.IMAGE_VIEW, 0, init)

fun ViewManager.imageView(imageResource: Int): ImageView =
        ankoView(`$$Anko$Factories$Sdk25View`.IMAGE_VIEW, 0) { setImageResource(imageResource) }

inline fun ViewManager.listView(init: ListView.() -> Unit): ListView =
        ankoView(`$$Anko$Factories$Sdk25View`.LIST_VIEW, 0, init)

inline fun ViewManager.textView(init: TextView.() -> Unit): TextView =
        ankoView(`$$Anko$Factories$Sdk25View`.TEXT_VIEW, 0, init)

inline fun Context.frameLayout(init: _FrameLayout.() -> Unit): FrameLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.FRAME_LAYOUT, 0, init)

inline fun Activity.frameLayout(init: _FrameLayout.() -> Unit): FrameLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.FRAME_LAYOUT, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.LINEAR_LAYOUT, 0, init)

inline fun Context.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.LINEAR_LAYOUT, 0, init)

inline fun Activity.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.LINEAR_LAYOUT, 0, init)

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.RELATIVE_LAYOUT, 0, init)

inline fun Context.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.RELATIVE_LAYOUT, 0, init)

inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.RELATIVE_LAYOUT, 0, init)
