/*
 * Copies each checked-state change of the turn option into UserData.useTurn.
 */
package com.norleren.gl

import android.widget.CompoundButton
import com.norleren.gl.backend.UserData

internal object UseTurnToggleListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        UserData.useTurn = isChecked
    }
}
