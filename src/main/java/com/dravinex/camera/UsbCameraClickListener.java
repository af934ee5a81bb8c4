/*
 * Click listener for the USB camera call controls: the mode fixed at construction sends every
 * click to one fragment action, and the clicked view is not used.
 */
package com.dravinex.camera;

import android.view.View;

public final class UsbCameraClickListener implements View.OnClickListener {
    public final UsbCameraFragment fragment;
    public final int mode; // 0=toggleCamera,1=mute,2=audioOutput,3=endCall,other=startCall

    public UsbCameraClickListener(UsbCameraFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Modes 0 to 3 map one to one, and any other value, negative ones included, starts a call,
        // so a wrong mode quietly becomes a start-call button.
        switch (mode) {
            case 0:
                handleToggleCamera(v);
                break;
            case 1:
                handleMute(v);
                break;
            case 2:
                handleAudioOutput(v);
                break;
            case 3:
                handleEndCall(v);
                break;
            default:
                handleStartCall(v);
                break;
        }
    }

    private void handleToggleCamera(View v) {
        fragment.toggleCamera();
    }

    private void handleMute(View v) {
        fragment.toggleAudio();
    }

    private void handleAudioOutput(View v) {
        fragment.changeAudioOutput();
    }

    private void handleEndCall(View v) {
        fragment.endCall();
    }

    private void handleStartCall(View v) {
        fragment.startCall();
    }
}
