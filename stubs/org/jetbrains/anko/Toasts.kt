// Replacement for Anko (not served here): works in this process. Shows a long toast.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.longToast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

fun Context.longToast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
