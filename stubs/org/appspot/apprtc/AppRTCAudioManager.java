// Stand-in for the AppRTC demo classes (org.appspot.apprtc, WebRTC example app code; not served here): plain stand-in,
// no audio device is driven here; the selected device is logged.
package org.appspot.apprtc;

import android.content.Context;
import android.util.Log;

public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    private AppRTCAudioManager() {
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager();
    }

    public void selectAudioDevice(AudioDevice device) {
        Log.d("AppRTCAudioManager", "selectAudioDevice(" + device + ")");
    }
}
