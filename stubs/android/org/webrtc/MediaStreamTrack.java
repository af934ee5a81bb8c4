// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
package org.webrtc;

public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {}
}
