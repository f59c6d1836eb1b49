// The project's small helper library (not served by any registry), written from its callers. The code calls it
// under several package names (com.d.a.*, com.common.*, com.shared.*, com.utils.*); this is its one home.
package com.droid.extensions.views

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

/** Density-independent pixels to whole screen pixels. */
fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** Calls [f] with this view on each click. */
fun View.onClick(f: (View) -> Unit) = setOnClickListener { f(it) }

/** Calls [f] with this view on each long click; its answer says whether the click was consumed. */
fun View.onLongClick(f: (View) -> Boolean) = setOnLongClickListener { f(it) }

/** Hides the soft keyboard shown for this view's window. */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
}

/** Shows the soft keyboard for this text field. */
fun EditText.showKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/** Shows the string [resId] in a short toast. */
fun toast(ctx: Context, resId: Int) = Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show()
