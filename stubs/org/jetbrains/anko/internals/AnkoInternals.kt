// Replacement for Anko (not served here): works in this process. The helpers the layout builders (and the
// app's Java code that was compiled from them) call: theme wrapping, adding views, starting activities.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import java.io.Serializable

object AnkoInternals {
    /** The context for a new view: wrapped in the theme when one is given. */
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context = if (theme != 0) ContextThemeWrapper(ctx, theme) else ctx

    /** The context of the parent a view is built in. */
    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        else -> throw IllegalArgumentException("$manager is not a ViewGroup")
    }

    /** Adds a built view to its parent. */
    fun addView(manager: ViewManager, view: View) {
        if (manager is ViewGroup) manager.addView(view) else manager.addView(view, null)
    }

    /** A view built on a bare context has no parent: it is returned to the caller as it is. */
    fun addView(ctx: Context, view: View) {
    }

    /** A view built on an activity becomes its content. */
    fun addView(activity: Activity, view: View) {
        activity.setContentView(view)
    }

    /** Applies [style] to the view and every view below it. */
    fun applyRecursively(view: View, style: (View) -> Unit): View {
        style(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) applyRecursively(view.getChildAt(i), style)
        return view
    }

    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) intent.putExtras(bundleOf(params))
        return intent
    }

    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        ctx.startActivity(createIntent(ctx, activity, params))
    }

    private fun bundleOf(params: Array<out Pair<String, Any?>>): Bundle {
        val bundle = Bundle()
        for ((key, value) in params) when (value) {
            null -> bundle.putSerializable(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has an unsupported type ${value.javaClass.name}")
        }
        return bundle
    }
}
