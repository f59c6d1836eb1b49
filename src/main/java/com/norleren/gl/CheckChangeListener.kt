/*
 * Writes each checkbox's new state to the preference store, keyed by the button's tag string.
 */
package com.norleren.gl

import android.widget.CompoundButton

import com.norleren.gl.backend.PreferenceStore

class CheckChangeListener(private val prefs: PreferenceStore) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, value: Boolean) = prefs.putBoolean(button.tag as String, value)
}
