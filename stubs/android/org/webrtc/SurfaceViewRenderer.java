// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// Nothing is drawn: the renderer counts the frames it receives while initialized and keeps the
// last one, which is what a screen would show.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    private int frameCount;
    private VideoFrame lastFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("SurfaceViewRenderer: Already initialized");
        }
        initialized = true;
    }

    public synchronized void release() {
        initialized = false;
        clearImage();
    }

    // Scaling, the hardware scaler and mirroring only change how a frame is drawn.
    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) {}

    public synchronized void clearImage() {
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) return;
        frame.retain();
        clearImage();
        lastFrame = frame;
        frameCount++;
    }

    /** Frames received while initialized. */
    public synchronized int getFrameCount() {
        return frameCount;
    }

    /** The frame on screen, or null; it stays owned by the renderer. */
    public synchronized VideoFrame getLastFrame() {
        return lastFrame;
    }
}
