package com.dravinex.camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A mode of 0 runs the video views. Any other value only makes the remote view visible.
 */
public final class UsbCameraProvider implements Function0<Object> {
    public final UsbCameraFragment fragment;
    public final int mode; // 0=run,1=makeVisible

    public UsbCameraProvider(UsbCameraFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public Object invoke() {
        if (mode == 0) {
            fragment.showVideoViews();
        } else {
            fragment.showRemoteVideo();
        }
        return Unit.INSTANCE;
    }
}
