// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
