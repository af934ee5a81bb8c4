/*
 * Seek bar listener that turns bar progress into a video zoom factor or rotation angle on the
 * phone camera fragment; mode 0 selects zoom and any other value selects rotation, and only
 * progress changes do any work.
 */
package com.dravinex.camera;

import android.widget.SeekBar;

import androidx.annotation.Nullable;

public final class ZoomRotationSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PhoneCameraFragment fragment;
    public final int mode; // 0=zoom, 1=rotation

    public ZoomRotationSeekListener(PhoneCameraFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onProgressChanged(@Nullable SeekBar seekBar, int progress, boolean fromUser) {
        if (mode == 0) {
            handleZoomDrag(progress);
        } else {
            handleRotationDrag(seekBar, progress, fromUser);
        }
    }

    private void handleZoomDrag(int progress) {
        // Each step of progress adds 0.01, so progress 0 gives 1.0 and 50 gives 1.5.
        float zoom = 1.0f + progress / 100.0f;
        fragment.applyVideoZoom(zoom);
    }

    private void handleRotationDrag(@Nullable SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 90 is the centre, so progress 0 gives -45 and 120 gives 15.
        float angle = (progress - 90) / 2.0f;
        // Angles strictly between -5 and 5 snap to 0, so progress 81 to 99 counts as level while
        // 100 gives exactly 5. The bar is only reset on a user drag, and the reset fires again
        // with fromUser false, so it does not loop.
        if (angle > -5f && angle < 5f) {
            angle = 0f;
            if (fromUser && seekBar != null) {
                seekBar.setProgress(90); // snap middle
            }
        }
        fragment.applyVideoRotation(angle);
    }

    @Override
    public void onStartTrackingTouch(@Nullable SeekBar seekBar) {
        if (mode == 0) {
            handleBarStart(seekBar);
        } else {
            handleBarStop(seekBar);
        }
    }

    private void handleBarStart(@Nullable SeekBar s) {
    }

    private void handleBarStop(@Nullable SeekBar s) {
    }

    @Override
    public void onStopTrackingTouch(@Nullable SeekBar seekBar) {
        if (mode == 0) {
            handleZoomStop(seekBar);
        } else {
            handleRotateStop(seekBar);
        }
    }

    private void handleZoomStop(@Nullable SeekBar s) {
    }

    private void handleRotateStop(@Nullable SeekBar s) {
    }
}
