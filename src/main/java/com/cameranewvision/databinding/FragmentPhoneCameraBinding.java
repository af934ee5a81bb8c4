/*
 * Holds direct references to the views of the fragment_phone_camera layout so callers need no
 * repeated lookups. inflate builds the view tree, attaches it if asked, and hands its root to the
 * private constructor, which resolves every field once by id. getRoot returns that same root. The
 * fields are fixed at construction, so a binding describes one inflated tree for its whole life.
 */
package com.cameranewvision.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cameranewvision.R;

import org.webrtc.SurfaceViewRenderer;

/**
 * The views of layout fragment_phone_camera, bound by id (written by hand: aapt makes no view
 * bindings).
 */
public final class FragmentPhoneCameraBinding {
    /**
     * The root of the inflated tree and the only view getRoot returns; every other field is looked
     * up inside it.
     */
    private final View rootView;
    public final ImageButton btnEndCall;
    public final ImageButton btnMuteAudio;
    public final ImageButton btnSpeaker;
    public final ImageButton btnToggleCamera;
    public final TextView connectionStatus;
    public final SurfaceViewRenderer localVideoView;
    public final FrameLayout remoteVideoContainer;
    public final SurfaceViewRenderer remoteVideoView;
    public final LinearLayout rotationSliderContainer;
    public final SeekBar sliderRotation;
    public final SeekBar sliderZoom;
    public final LinearLayout zoomSliderContainer;

    /**
     * Each lookup searches only the root's subtree. findViewById returns null for an id the layout
     * lacks, and that field then stays null.
     */
    private FragmentPhoneCameraBinding(View rootView) {
        this.rootView = rootView;
        this.btnEndCall = rootView.findViewById(R.id.btn_end_call);
        this.btnMuteAudio = rootView.findViewById(R.id.btn_mute_audio);
        this.btnSpeaker = rootView.findViewById(R.id.btn_speaker);
        this.btnToggleCamera = rootView.findViewById(R.id.btn_toggle_camera);
        this.connectionStatus = rootView.findViewById(R.id.connection_status);
        this.localVideoView = rootView.findViewById(R.id.local_video_view);
        this.remoteVideoContainer = rootView.findViewById(R.id.remote_video_container);
        this.remoteVideoView = rootView.findViewById(R.id.remote_video_view);
        this.rotationSliderContainer = rootView.findViewById(R.id.rotation_slider_container);
        this.sliderRotation = rootView.findViewById(R.id.slider_rotation);
        this.sliderZoom = rootView.findViewById(R.id.slider_zoom);
        this.zoomSliderContainer = rootView.findViewById(R.id.zoom_slider_container);
    }

    public static FragmentPhoneCameraBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false returns the layout's own root rather than the
        // parent, and the constructor needs that root to search from. Attaching is done afterwards
        // by hand.
        View root = inflater.inflate(R.layout.fragment_phone_camera, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must be non-null, or this call throws a
            // NullPointerException.
            parent.addView(root);
        }
        return new FragmentPhoneCameraBinding(root);
    }

    public View getRoot() {
        return rootView;
    }
}
