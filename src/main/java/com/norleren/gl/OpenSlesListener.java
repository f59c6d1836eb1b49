/*
 * Writes each check change of a compound button straight into the shared ExperimentsData OpenSL ES
 * setting through one shared listener instance.
 */
package com.norleren.gl;

import android.widget.CompoundButton;

final class OpenSlesListener implements CompoundButton.OnCheckedChangeListener {
    public static final OpenSlesListener INSTANCE = new OpenSlesListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ExperimentsData.INSTANCE.setUseOpenSLES(isChecked);
    }
}
