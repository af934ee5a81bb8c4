// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
