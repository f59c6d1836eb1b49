/*
 * Writes the popup animation toggle's checked state straight into UserData.popupAnimation on every
 * change.
 */
package com.norleren.gl

import android.widget.CompoundButton
import com.norleren.gl.backend.UserData

internal object PopupAnimationToggleListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        UserData.popupAnimation = isChecked
    }
}
