/*
 * Routes clicks on the phone camera call controls to PhoneCameraFragment by action code: 0 toggles
 * audio, 1 cycles the audio output, 2 ends the call and any other value toggles the camera.
 */
package com.dravinex.camera;

import android.view.View;

public final class PhoneCameraClickListener implements View.OnClickListener {
    public final int action;
    public final PhoneCameraFragment fragment;

    public PhoneCameraClickListener(PhoneCameraFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.fragment.toggleAudio();
                return;
            case 1:
                this.fragment.cycleAudioOutput();
                return;
            case 2:
                this.fragment.endCall();
                return;
            default:
                this.fragment.toggleCamera();
                return;
        }
    }
}
