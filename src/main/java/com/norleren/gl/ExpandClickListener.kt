/*
 * Opens or closes a LinearLayout between zero height and its full content height, driven by a
 * ValueAnimator kept in the clicked image's tag, and flips the image as it goes.
 */
package com.norleren.gl

import android.animation.ValueAnimator
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.LinearLayout

import org.jetbrains.anko.matchParent

import kotlin.math.roundToInt

class ExpandClickListener(private val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (view is AppCompatImageView) {
            (view.tag as? ValueAnimator)?.takeIf { !it.isRunning }?.apply {
                // A positive height means the section is open, so this run collapses it.
                val remove = layout.layoutParams.height > 0
                // Drops the listener from the previous click so only the current direction updates
                // the layout.
                removeAllUpdateListeners()
                addUpdateListener {
                    // Measuring with unspecified height gives the full content height each frame,
                    // so at fraction 0.25 and 300 px measured, opening sets 75 px and closing sets
                    // 225 px.
                    layout.measure(View.MeasureSpec.makeMeasureSpec(layout.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    layout.layoutParams = LinearLayout.LayoutParams(matchParent,
                            ((if (remove) 1 - it.animatedFraction else it.animatedFraction)
                                    * layout.measuredHeight).roundToInt())
                    view.rotationX = (if (remove) 1 - it.animatedFraction else it.animatedFraction) * 180
                }
                start()
            }
        }
    }
}
