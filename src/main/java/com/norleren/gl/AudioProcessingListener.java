/*
 * Writes each check change of a compound button straight into the shared ExperimentsData audio
 * processing setting through one shared listener instance.
 */
package com.norleren.gl;

import android.widget.CompoundButton;

final class AudioProcessingListener implements CompoundButton.OnCheckedChangeListener {
    public static final AudioProcessingListener INSTANCE = new AudioProcessingListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ExperimentsData.INSTANCE.setAudioProcessing(isChecked);
    }
}
