/*
 * Groups the views of the fragment_usb_camera layout behind typed fields. The constructor does no
 * lookups: it takes every view already resolved by the caller and only stores it. Each field is
 * therefore only as right as whoever builds the binding, and getRoot returns the ConstraintLayout
 * passed in as rootView. All fields are final, so one binding stays tied to one set of views.
 */
package com.cameranewvision.databinding;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.webrtc.SurfaceViewRenderer;

/**
 * The views of layout fragment_usb_camera, bound by UsbCameraFragment.getRootView.
 */
public final class FragmentUsbCameraBinding {
    private final ConstraintLayout rootView;
    public final MaterialButton btnAudioOutput;
    public final MaterialButton btnEndCall;
    public final MaterialButton btnMuteAudio;
    public final ExtendedFloatingActionButton btnStartCall;
    public final FloatingActionButton btnToggleCamera;
    public final FrameLayout cameraViewContainer;
    public final TextView connectionStatus;
    public final SurfaceViewRenderer localVideoView;
    public final SurfaceViewRenderer remoteVideoView;

    /**
     * Stores the arguments as given, with no null checks and no check that each view lies under
     * rootView. The argument order matters, because neighbouring parameters share types: three
     * MaterialButtons and two SurfaceViewRenderers could be swapped without a compile error.
     */
    public FragmentUsbCameraBinding(ConstraintLayout rootView, MaterialButton btnAudioOutput,
            MaterialButton btnEndCall, MaterialButton btnMuteAudio, ExtendedFloatingActionButton btnStartCall,
            FloatingActionButton btnToggleCamera, FrameLayout cameraViewContainer, TextView connectionStatus,
            SurfaceViewRenderer localVideoView, SurfaceViewRenderer remoteVideoView) {
        this.rootView = rootView;
        this.btnAudioOutput = btnAudioOutput;
        this.btnEndCall = btnEndCall;
        this.btnMuteAudio = btnMuteAudio;
        this.btnStartCall = btnStartCall;
        this.btnToggleCamera = btnToggleCamera;
        this.cameraViewContainer = cameraViewContainer;
        this.connectionStatus = connectionStatus;
        this.localVideoView = localVideoView;
        this.remoteVideoView = remoteVideoView;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }
}
