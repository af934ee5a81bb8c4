// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
package org.webrtc;

import java.util.List;

public class RtpSender {
    private volatile MediaStreamTrack track;
    List<String> streamIds;
    final long ssrc;

    RtpSender(MediaStreamTrack track, List<String> streamIds, long ssrc) {
        this.track = track;
        this.streamIds = streamIds;
        this.ssrc = ssrc;
    }

    public MediaStreamTrack track() {
        return track;
    }

    void setTrack(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }
}
