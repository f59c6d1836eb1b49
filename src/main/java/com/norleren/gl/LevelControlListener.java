package com.norleren.gl;

import android.widget.CompoundButton;

/**
 * Writes the box state to storage on every toggle, unfiltered.
 */
final class LevelControlListener implements CompoundButton.OnCheckedChangeListener {
    public static final LevelControlListener INSTANCE = new LevelControlListener();

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ExperimentsData.INSTANCE.setLevelControl(isChecked);
    }
}
