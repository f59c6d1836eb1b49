// Replacement for Anko (not served here): works in this process. Write-only view properties that call
// the matching Android setters.
package org.jetbrains.anko

import android.view.View
import android.widget.ImageView
import android.widget.TextView

var View.backgroundColor: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("backgroundColor has no getter")
    set(value) = setBackgroundColor(value)

var View.backgroundResource: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("backgroundResource has no getter")
    set(value) = setBackgroundResource(value)

var ImageView.imageResource: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("imageResource has no getter")
    set(value) = setImageResource(value)

var TextView.textResource: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("textResource has no getter")
    set(value) = setText(value)

/**
 * Anko's textColor is write-only with no getter, while this stub reads back currentTextColor.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.linkTextColor: Int
    @Deprecated("Write-only property", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("linkTextColor has no getter")
    set(value) = setLinkTextColor(value)
