/*
 * Turns a codec radio choice into the codec string saved in ExperimentsData, picking it by the
 * checked button's position in its group rather than by its view id.
 */
package com.norleren.gl;

import android.widget.RadioGroup;

final class CodecListener implements RadioGroup.OnCheckedChangeListener {
    public static final CodecListener INSTANCE = new CodecListener();

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        ExperimentsData experimentsData = ExperimentsData.INSTANCE;
        String codec;
        // Position of the checked button in the group: 0 is OPUS, 1 is iSAC
        switch (group.indexOfChild(group.findViewById(checkedId))) {
            case 0:
                codec = "opus";
                break;
            case 1:
                codec = "ISAC";
                break;
            // Any other position, such as -1 when the checked id matches no child, returns without
            // writing a codec.
            default:
                return;
        }
        experimentsData.setCodec(codec);
    }
}
