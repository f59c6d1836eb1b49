// Replacement for Anko (not served here): works in this process. Layout-param sizes and margin setters.
package org.jetbrains.anko

import android.view.ViewGroup

val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT

val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** Top and bottom margins. Write-only. */
var ViewGroup.MarginLayoutParams.verticalMargin: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("verticalMargin has no getter")
    set(value) {
        topMargin = value
        bottomMargin = value
    }

/** Left and right margins. Write-only. */
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("horizontalMargin has no getter")
    set(value) {
        leftMargin = value
        rightMargin = value
    }

/** All four margins. Write-only. */
var ViewGroup.MarginLayoutParams.margin: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("margin has no getter")
    set(value) = setMargins(value, value, value, value)
