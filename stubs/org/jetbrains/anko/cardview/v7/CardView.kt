// Replacement for Anko's cardview-v7 module (not served here): works in this process. A support
// CardView built in the DSL.
package org.jetbrains.anko.cardview.v7

import android.support.v7.widget.CardView
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.cardView(init: CardView.() -> Unit): CardView = ankoView({ CardView(it) }, 0, init)
