// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// Frames handed to the capturer observer go to every enabled track made from this source.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = frame -> {
        for (VideoTrack track : tracks) {
            track.onFrame(frame);
        }
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    public void dispose() {
        tracks.clear();
    }
}
