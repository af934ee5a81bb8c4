package com.dravinex.camera.webrtc;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;

/**
 * What a call screen gives WebRtcHelper: its renderers, and the controls and status it shows.
 * Declared in Java so that Kotlin code can read the getters as properties (callbacks.localVideoView)
 * while the screens implement them as functions.
 */
public interface WebRtcView {
    SurfaceViewRenderer getLocalVideoView();

    VideoSink getRemoteVideoSink();

    void initRemoteRenderer(EglBase.Context eglContext);

    void showRemoteVideo();

    void hideRemoteVideo();

    void showVideoViews();

    void updateConnectionStatus(String status);

    boolean toggleAudio();

    void toggleCamera();

    void onRemoteCallEnded();
}
