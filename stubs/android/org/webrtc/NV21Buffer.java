// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return (VideoFrame.I420Buffer) cropAndScale(0, 0, width, height, width, height);
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        // Releasing past zero goes unnoticed here; the real library throws IllegalStateException,
        // as it does for retain after the last release.
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }

    /** NV21 is a full Y plane followed by one interleaved V/U plane at half resolution. */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
            int scaleWidth, int scaleHeight) {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(scaleWidth, scaleHeight);
        java.nio.ByteBuffer y = i420.getDataY();
        java.nio.ByteBuffer u = i420.getDataU();
        java.nio.ByteBuffer v = i420.getDataV();
        int chromaStart = width * height;
        int chromaRowBytes = ((width + 1) / 2) * 2;
        for (int row = 0; row < scaleHeight; row++) {
            int srcY = cropY + row * cropHeight / scaleHeight;
            for (int col = 0; col < scaleWidth; col++) {
                int srcX = cropX + col * cropWidth / scaleWidth;
                y.put(row * i420.getStrideY() + col, data[srcY * width + srcX]);
                if (row % 2 == 0 && col % 2 == 0) {
                    int chroma = chromaStart + (srcY / 2) * chromaRowBytes + (srcX / 2) * 2;
                    v.put((row / 2) * i420.getStrideV() + col / 2, data[chroma]);
                    u.put((row / 2) * i420.getStrideU() + col / 2, data[chroma + 1]);
                }
            }
        }
        return i420;
    }
}
