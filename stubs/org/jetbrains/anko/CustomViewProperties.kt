// Replacement for Anko (not served here): works in this process. Background drawable and padding
// properties of a view.
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.view.View

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

/** The same padding on all four sides. Write-only. */
var View.padding: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("padding has no getter")
    set(value) = setPadding(value, value, value, value)
