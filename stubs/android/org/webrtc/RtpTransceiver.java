// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// One m-line of the session: its kind, mid, the direction this side wants, the direction the remote
// side declared, and the payload type both agreed on.
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    final RtpSender sender;
    final RtpReceiver receiver = new RtpReceiver();
    String mid;
    String direction;
    String remoteDirection;
    String payloadType;
    boolean rejected;
    String proto;
    String formats;

    RtpTransceiver(String kind, String direction, RtpSender sender) {
        this.kind = kind;
        this.direction = direction;
        this.sender = sender;
        this.payloadType = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? "111" : "96";
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
