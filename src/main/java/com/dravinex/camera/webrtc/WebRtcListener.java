package com.dravinex.camera.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Events of WebRtcManager, each for the Janus handle whose peer connection raised it. Declared in
 * Java so that the local renderer reads as a property (listener.localRenderer) from Kotlin.
 */
public interface WebRtcListener {
    void onIceCandidate(long handleId, IceCandidate candidate);

    void onIceConnectionChange(long handleId, PeerConnection.IceConnectionState state);

    void onLocalSessionDescription(long handleId, SessionDescription sdp);

    void onRemoteVideoTrackAdded(long handleId, VideoTrack videoTrack);

    SurfaceViewRenderer getLocalRenderer();
}
