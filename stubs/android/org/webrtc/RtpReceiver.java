// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
package org.webrtc;

public class RtpReceiver {
    private volatile MediaStreamTrack track;

    RtpReceiver() {}

    public MediaStreamTrack track() {
        return track;
    }

    void setTrack(MediaStreamTrack track) {
        this.track = track;
    }
}
