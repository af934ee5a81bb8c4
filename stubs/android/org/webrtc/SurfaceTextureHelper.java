// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// Frames here never travel through a GL texture, so the helper holds nothing.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
