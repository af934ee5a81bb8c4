// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// Nothing is drawn: the renderer counts the frames it receives while initialized.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    private int frameCount;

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
    }

    // Scaling, the hardware scaler and mirroring only change how a frame is drawn.
    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) {}

    // Nothing is on screen to clear.
    public void clearImage() {}

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (initialized) frameCount++;
    }

    /** Frames received while initialized. */
    public synchronized int getFrameCount() {
        return frameCount;
    }
}
