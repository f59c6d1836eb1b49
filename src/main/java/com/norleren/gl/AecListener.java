/*
 * Writes each check change of a compound button straight into the shared ExperimentsData built-in
 * AEC setting through one shared listener instance.
 */
package com.norleren.gl;

import android.widget.CompoundButton;

final class AecListener implements CompoundButton.OnCheckedChangeListener {
    public static final AecListener INSTANCE = new AecListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ExperimentsData.INSTANCE.setUseBuiltInAEC(isChecked);
    }
}
