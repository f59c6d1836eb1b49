/*
 * Stores the chosen map provider in UserData whenever a map-source radio button is selected, then
 * finishes the main activity if it exists; any other id throws.
 */
package com.norleren.gl

import android.widget.RadioGroup
import com.norleren.gl.backend.UserData
import com.norleren.gl.maps.MapProvider
import com.norleren.gl.session.FirePigException
import gl.kid.alert.R

object MapSourceChangeListener : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, selectedId: Int) {
        UserData.mapsProvider = when (selectedId) {
            R.id.map_source_google -> MapProvider.GOOGLE.provider
            R.id.map_source_yandex -> MapProvider.YANDEX.provider
            else -> throw FirePigException("WTF?")
        }
        KGL.mainActivityRef?.get()?.finish()
    }

}
