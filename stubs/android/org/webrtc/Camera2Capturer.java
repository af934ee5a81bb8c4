// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// No camera sensor here: once started, the capturer delivers I420 frames of the requested size and
// rate, whose picture (a diagonal ramp moving by one step a frame, offset by the camera's name)
// is computed for each frame.
package org.webrtc;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Unlike WebRTC's Camera2Capturer, which opens the device through camera2 and passes texture
 * frames through the SurfaceTextureHelper, this stub never opens a camera: it ignores the helper
 * and the events handler and builds each I420 frame in memory on its own thread.
 */
public class Camera2Capturer implements CameraVideoCapturer {
    private final Camera2Enumerator enumerator;
    private String cameraName;
    private CapturerObserver capturerObserver;
    private ScheduledExecutorService captureThread;
    private int frameIndex;

    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.enumerator = new Camera2Enumerator(context);
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (captureThread != null) return;
        captureThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CameraCaptureThread");
            thread.setDaemon(true);
            return thread;
        });
        captureThread.scheduleAtFixedRate(() -> captureFrame(width, height), 0,
                1000L / Math.max(1, framerate), TimeUnit.MILLISECONDS);
    }

    private void captureFrame(int width, int height) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = buffer.getDataY();
        int offset = frameIndex++ + cameraName.hashCode();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y.put(row * width + col, (byte) (row + col + offset));
            }
        }
        fill(buffer.getDataU());
        fill(buffer.getDataV());
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        capturerObserver.onFrameCaptured(frame);
        frame.release();
    }

    private static void fill(ByteBuffer plane) {
        byte[] neutral = new byte[plane.remaining()];
        Arrays.fill(neutral, (byte) 128);
        plane.put(neutral);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (captureThread == null) return;
        captureThread.shutdown();
        captureThread.awaitTermination(1, TimeUnit.SECONDS);
        captureThread = null;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {}

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the next camera the system lists. */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }
}
