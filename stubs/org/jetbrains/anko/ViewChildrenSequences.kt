// Replacement for Anko (not served here): works in this process. A ViewGroup's direct children.
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup

fun ViewGroup.childrenSequence(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }
