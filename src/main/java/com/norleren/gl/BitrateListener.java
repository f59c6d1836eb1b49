/*
 * Ties the bitrate seek bar to its label and to the stored bitrate: every progress change, from
 * the user or from code, adds 6 to the progress, shows the result as kbps and saves it in
 * ExperimentsData.
 */
package com.norleren.gl;

import android.widget.SeekBar;
import android.widget.TextView;

public final class BitrateListener implements SeekBar.OnSeekBarChangeListener {
      final TextView bitrateLabel;
      
      BitrateListener(TextView bitrateLabel) {
        this.bitrateLabel = bitrateLabel;
      }
      
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Example: progress 122 shows "Start audio bitrate == 128 kbps" and stores 128; progress
          // 0 gives 6 and progress 504 gives 510.
          bitrateLabel.setText((CharSequence)("Start audio bitrate == " + (progress + 6) + " kbps"));
          ExperimentsData.INSTANCE.setMaxBitrate(progress + 6);
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    }
