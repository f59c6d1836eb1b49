/*
 * Writes each check change of a compound button straight into the shared ExperimentsData WebRTC
 * AGC and APF setting through one shared instance.
 */
package com.norleren.gl;

import android.widget.CompoundButton;

final class AgcApfListener implements CompoundButton.OnCheckedChangeListener {
    public static final AgcApfListener INSTANCE = new AgcApfListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ExperimentsData.INSTANCE.setUseAGCandAPF(isChecked);
    }
}
