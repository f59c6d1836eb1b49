/*
 * Writes each check change of a compound button straight into the shared ExperimentsData built-in
 * AGC setting through one shared listener instance.
 */
package com.norleren.gl;

import android.widget.CompoundButton;

final class AgcListener implements CompoundButton.OnCheckedChangeListener {
    public static final AgcListener INSTANCE = new AgcListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ExperimentsData.INSTANCE.setUseBuiltInAGC(isChecked);
    }
}
