// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// Converts GL textures in the real library; frames here are always in memory, so it holds nothing.
package org.webrtc;

public class YuvConverter {
    public YuvConverter() {}

    public void release() {}
}
