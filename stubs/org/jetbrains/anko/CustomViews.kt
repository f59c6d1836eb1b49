// Replacement for Anko (not served here): works in this process. The vertical LinearLayout (factory also
// called from the app's Java code) and include, which inflates a layout into the DSL.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewManager
import android.widget.LinearLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.internals.AnkoInternals

object `$$Anko$Factories$CustomViews` {
    val VERTICAL_LAYOUT_FACTORY = { ctx: Context ->
        val view = _LinearLayout(ctx)
        view.orientation = LinearLayout.VERTICAL
        view
    }
}

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        ankoView(`$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY, 0, init)

inline fun Context.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        ankoView(`$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY, 0, init)

inline fun Activity.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        ankoView(`$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY, 0, init)

/** Inflates [layoutId] (its root must be a T) in the parent's context, runs init and adds it. */
inline fun <T : View> ViewManager.include(layoutId: Int, init: T.() -> Unit): T {
    @Suppress("UNCHECKED_CAST")
    val view = LayoutInflater.from(AnkoInternals.getContext(this)).inflate(layoutId, null) as T
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
