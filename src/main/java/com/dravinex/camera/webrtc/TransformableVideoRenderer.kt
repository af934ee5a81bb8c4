/*
 * Draws WebRTC video frames onto a TextureView by converting each frame to I420, then to an ARGB
 * bitmap on the CPU, and drawing that bitmap with a Matrix that scales, centres and rotates it.
 * Frames arrive through onFrame on the caller's thread and are held one at a time in pendingFrame
 * under frameLock. renderFrame, posted to the UI thread for each frame, takes the held frame and
 * draws it. init must succeed before any frame is accepted, and release drops the held frame and
 * bitmap and returns the view to the uninitialized state.
 */
package com.dravinex.camera.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.util.Log
import android.view.TextureView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.YuvConverter

/**
 * Transformable video renderer using TextureView
 * Supports Matrix transformations
 */
class TransformableVideoRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle), VideoSink, TextureView.SurfaceTextureListener {

    companion object {
        private const val TAG = "TransformableRenderer"
    }

    /**
     * Set only by init and cleared by release; rendering itself draws through lockCanvas and does
     * not use it.
     */
    private var eglBase: EglBase? = null
    private var yuvConverter: YuvConverter? = null
    private var isInitialized = false
    /**
     * Reused across frames and reallocated only when the frame size changes, so a steady stream
     * does not allocate a bitmap per frame.
     */
    private var lastBitmap: Bitmap? = null
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when the matrix scales it up or down.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Only SCALE_ASPECT_FILL changes the result; any other type is handled like SCALE_ASPECT_FIT.
     */
    private var scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT

    // Most recent frame waiting to be rendered
    private val frameLock = Any()
    /**
     * Holds at most one frame, retained by onFrame and released by whoever replaces, clears or
     * draws it.
     */
    private var pendingFrame: VideoFrame? = null

    init {
        surfaceTextureListener = this
        // Marks the view as possibly transparent, so it is not assumed to cover what lies beneath
        // it.
        isOpaque = false
    }

    /**
     * Initialize the renderer with EGL context
     */
    fun init(sharedContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents) {
        // A second call is ignored, so the EglBase from the first call is kept; call release first
        // to re-create it.
        if (isInitialized) {
            Log.d(TAG, "Already initialized")
            return
        }

        try {
            eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PLAIN)
            yuvConverter = YuvConverter()
            isInitialized = true
            Log.d(TAG, "Renderer initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize: ${e.message}", e)
        }
    }

    override fun onFrame(frame: VideoFrame?) {
        if (frame == null || !isInitialized) return

        // The frame is kept past this call, so it is retained here and released later by
        // renderFrame, a replacing frame, clearImage or release.
        frame.retain()
        synchronized(frameLock) {
            // An undrawn older frame is dropped, so only the newest frame waits when frames arrive
            // faster than the UI thread draws.
            pendingFrame?.release()
            pendingFrame = frame
        }

        // Several posted calls can run for one held frame; the first takes it and the others
        // return early at the null check.
        post { renderFrame() }
    }

    private fun renderFrame() {
        val frame: VideoFrame
        synchronized(frameLock) {
            frame = pendingFrame ?: return
            pendingFrame = null
        }

        try {
            val buffer = frame.buffer
            val width = buffer.width
            val height = buffer.height

            // Converts any buffer type to CPU-readable planes; the result is a separate buffer
            // that must be released after use.
            val i420Buffer = buffer.toI420()

            if (i420Buffer != null) {
                if (lastBitmap == null || lastBitmap!!.width != width || lastBitmap!!.height != height) {
                    lastBitmap?.recycle()
                    lastBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                }

                yuvToRgb(i420Buffer, lastBitmap!!)

                i420Buffer.release()

                // lockCanvas returns null while no surface is available, and the frame is then
                // skipped without being drawn.
                val canvas = lockCanvas()
                if (canvas != null) {
                    try {
                        canvas.drawColor(Color.BLACK)

                        val viewWidth = this.width.toFloat()
                        val viewHeight = this.height.toFloat()
                        val bitmapWidth = lastBitmap!!.width.toFloat()
                        val bitmapHeight = lastBitmap!!.height.toFloat()

                        val matrix = Matrix()

                        val rotation = frame.rotation
                        val isRotated90or270 = rotation == 90 || rotation == 270

                        val scale: Float
                        val targetWidth: Float
                        val targetHeight: Float

                        // For 90 or 270 degrees the bitmap's width and height swap on screen, so
                        // the view is compared with the swapped size. Example: a 640x480 frame at
                        // rotation 90 in a 1080x1920 view under FIT gives scale min(2.25, 3) =
                        // 2.25 and offset (-180, 420); rotating about the view centre then fills
                        // the full 1080 width.
                        if (isRotated90or270) {
                            scale = when (scalingType) {
                                RendererCommon.ScalingType.SCALE_ASPECT_FIT -> minOf(viewWidth / bitmapHeight, viewHeight / bitmapWidth)
                                RendererCommon.ScalingType.SCALE_ASPECT_FILL -> maxOf(viewWidth / bitmapHeight, viewHeight / bitmapWidth)
                                else -> minOf(viewWidth / bitmapHeight, viewHeight / bitmapWidth)
                            }
                            targetWidth = bitmapHeight * scale
                            targetHeight = bitmapWidth * scale
                        } else {
                            scale = when (scalingType) {
                                RendererCommon.ScalingType.SCALE_ASPECT_FIT -> minOf(viewWidth / bitmapWidth, viewHeight / bitmapHeight)
                                RendererCommon.ScalingType.SCALE_ASPECT_FILL -> maxOf(viewWidth / bitmapWidth, viewHeight / bitmapHeight)
                                else -> minOf(viewWidth / bitmapWidth, viewHeight / bitmapHeight)
                            }
                            targetWidth = bitmapWidth * scale
                            targetHeight = bitmapHeight * scale
                        }

                        // Example: a 640x480 frame in a 1080x1920 view with rotation 0. FIT gives
                        // scale 1.6875, a 1080x810 target and an offset of (0, 555). FILL gives
                        // scale 4, a 2560x1920 target and an offset of (-740, 0). The offset
                        // centres the unrotated bitmap, so the rotation about the view's centre
                        // keeps it centred.
                        val translateX = (viewWidth - bitmapWidth * scale) / 2f
                        val translateY = (viewHeight - bitmapHeight * scale) / 2f

                        matrix.postScale(scale, scale)
                        matrix.postTranslate(translateX, translateY)

                        if (rotation != 0) {
                            matrix.postRotate(rotation.toFloat(), viewWidth / 2f, viewHeight / 2f)
                        }

                        canvas.drawBitmap(lastBitmap!!, matrix, paint)

                    } finally {
                        unlockCanvasAndPost(canvas)
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error rendering frame: ${e.message}", e)
        } finally {
            // Balances the retain in onFrame on every path, including a null canvas or an
            // exception.
            frame.release()
        }
    }

    /**
     * Uses the common BT.601 limited-range coefficients: Y 16 with U and V at 128 gives black, and
     * Y 235 gives 254 on each channel because toInt truncates 254.916.
     */
    private fun yuvToRgb(i420Buffer: VideoFrame.I420Buffer, bitmap: Bitmap) {
        val width = i420Buffer.width
        val height = i420Buffer.height

        val yPlane = i420Buffer.dataY
        val uPlane = i420Buffer.dataU
        val vPlane = i420Buffer.dataV

        val yStride = i420Buffer.strideY
        val uStride = i420Buffer.strideU
        val vStride = i420Buffer.strideV

        val rgb = IntArray(width * height)

        for (j in 0 until height) {
            for (i in 0 until width) {
                val yIndex = j * yStride + i
                // I420 chroma planes have half the width and height, so each U and V sample covers
                // a 2x2 block; pixel (5, 3) reads chroma row 1, column 2.
                val uvIndex = (j / 2) * uStride + (i / 2)

                // The mask turns signed bytes into 0 to 255 before the offset is removed.
                val y = (yPlane.get(yIndex).toInt() and 0xFF) - 16
                val u = (uPlane.get(uvIndex).toInt() and 0xFF) - 128
                val v = (vPlane.get(uvIndex).toInt() and 0xFF) - 128

                val yScaled = 1.164 * y

                var r = (1.596 * v + yScaled).toInt()
                var g = (yScaled - 0.392 * u - v * 0.813).toInt()
                var b = (u * 2.017 + yScaled).toInt()

                // Clamping is needed because the coefficients can push channels below 0 or above
                // 255 for saturated colours.
                r = r.coerceIn(0, 255)
                g = g.coerceIn(0, 255)
                b = b.coerceIn(0, 255)

                // Packs an opaque ARGB_8888 pixel with alpha 0xFF in the top byte.
                rgb[j * width + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        bitmap.setPixels(rgb, 0, width, 0, 0, width, height)
    }

    /**
     * Set enable hardware scaler (no-op for TextureView compatibility)
     */
    fun setEnableHardwareScaler(enabled: Boolean) {
        // No-op for TextureView
    }

    /**
     * Set whether to mirror the video horizontally
     */
    fun setMirror(mirror: Boolean) {
        if (mirror) {
            // scaleX flips the whole view, including its black bars, and takes effect at once
            // without a new frame.
            scaleX = -1f
        } else {
            scaleX = 1f
        }
    }

    /**
     * Set scaling type for video display
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    /**
     * Clear the image to avoid showing stale frames
     */
    fun clearImage() {
        // The bitmap is recycled under the same lock that guards the pending frame, so the next
        // rendered frame allocates a new one.
        synchronized(frameLock) {
            pendingFrame?.release()
            pendingFrame = null
            lastBitmap?.recycle()
            lastBitmap = null
        }
        // Frames were drawn through lockCanvas, so the surface itself is painted black
        post { lockCanvas()?.let { it.drawColor(Color.BLACK); unlockCanvasAndPost(it) } }
    }

    /**
     * Release resources
     */
    fun release() {
        synchronized(frameLock) {
            pendingFrame?.release()
            pendingFrame = null
            lastBitmap?.recycle()
            lastBitmap = null
        }

        yuvConverter?.release()
        yuvConverter = null

        eglBase?.release()
        eglBase = null

        // After this, onFrame drops frames until init runs again.
        isInitialized = false
        Log.d(TAG, "Renderer released")
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Log.d(TAG, "Surface texture available: ${width}x${height}")
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Log.d(TAG, "Surface texture size changed: ${width}x${height}")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Log.d(TAG, "Surface texture destroyed")
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // No-op
    }
}
