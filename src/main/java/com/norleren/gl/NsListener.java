/*
 * Writes each check change of a compound button straight into the shared ExperimentsData built-in
 * NS setting through one shared listener instance.
 */
package com.norleren.gl;

import android.widget.CompoundButton;

final class NsListener implements CompoundButton.OnCheckedChangeListener {
    public static final NsListener INSTANCE = new NsListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ExperimentsData.INSTANCE.setUseBuiltInNS(isChecked);
    }
}
