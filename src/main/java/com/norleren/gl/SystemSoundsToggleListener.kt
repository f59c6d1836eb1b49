/*
 * Stores the system sounds checkbox state in UserData.useSystemSounds whenever it is toggled.
 */
package com.norleren.gl

import android.widget.CompoundButton
import com.norleren.gl.backend.UserData

internal object SystemSoundsToggleListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        UserData.useSystemSounds = isChecked
    }
}
