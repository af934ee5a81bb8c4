// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
