// Stand-in for AUSBC's com.jiangdg.ausbc.base.CameraFragment: the USB camera library (AUSBC) is
// not served by any registry, and a USB camera is a device. This one simulates the device: it opens
// when the fragment is resumed (OPENED), sends preview frames of the requested size as NV21 from a
// background thread, and closes when the fragment stops (CLOSED).
package com.jiangdg.ausbc.base

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.widget.IAspectRatio

import java.util.concurrent.CopyOnWriteArrayList

abstract class CameraFragment : Fragment(), ICameraStateCallBack {

    private val previewDataCallBacks = CopyOnWriteArrayList<IPreviewDataCallBack>()
    private var cameraWanted = false
    private var camera: MultiCameraClient.ICamera? = null
    @Volatile private var previewThread: Thread? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getRootView(inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cameraView = getCameraView() as? View
        val container = getCameraViewContainer()
        if (cameraView != null && container != null) {
            container.removeAllViews()
            val params = if (container is FrameLayout) {
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, getGravity())
            } else {
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            container.addView(cameraView, params)
        }
        cameraWanted = true
    }

    override fun onResume() {
        super.onResume()
        if (cameraWanted && camera == null) openCamera()
    }

    override fun onStop() {
        closeCamera()
        super.onStop()
    }

    override fun onDestroyView() {
        cameraWanted = false
        super.onDestroyView()
    }

    protected abstract fun getRootView(inflater: LayoutInflater, container: ViewGroup?): View?

    protected abstract fun getCameraView(): IAspectRatio?

    protected abstract fun getCameraViewContainer(): ViewGroup?

    protected open fun getCameraRequest(): CameraRequest = CameraRequest.Builder().create()

    protected open fun getGravity(): Int = Gravity.CENTER

    protected fun addPreviewDataCallBack(callBack: IPreviewDataCallBack) {
        previewDataCallBacks.addIfAbsent(callBack)
    }

    protected fun isCameraOpened(): Boolean = camera != null

    private fun openCamera() {
        val request = getCameraRequest()
        val opened = MultiCameraClient.ICamera()
        camera = opened
        onCameraState(opened, ICameraStateCallBack.State.OPENED, null)
        if (request.isRawPreviewData && camera === opened) {
            startPreview(request.previewWidth, request.previewHeight)
        }
    }

    private fun closeCamera() {
        val opened = camera ?: return
        camera = null
        previewThread?.interrupt()
        previewThread = null
        onCameraState(opened, ICameraStateCallBack.State.CLOSED, null)
    }

    /** Sends NV21 frames of a moving gradient, each in a new array, until the camera closes. */
    private fun startPreview(width: Int, height: Int) {
        val thread = Thread({
            var tick = 0
            while (previewThread === Thread.currentThread()) {
                val frame = ByteArray(width * height * 3 / 2)
                for (y in 0 until height) {
                    for (x in 0 until width) frame[y * width + x] = (x + y + tick * 4).toByte()
                }
                // Interleaved V and U samples, one pair for each 2x2 block of pixels.
                for (i in width * height until frame.size - 1 step 2) {
                    frame[i] = (i / width + tick).toByte()
                    frame[i + 1] = (i % width - tick).toByte()
                }
                for (callBack in previewDataCallBacks) {
                    callBack.onPreviewData(frame, width, height, IPreviewDataCallBack.DataFormat.NV21)
                }
                tick++
                try {
                    Thread.sleep(FRAME_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }, "UsbCameraPreview")
        thread.isDaemon = true
        previewThread = thread
        thread.start()
    }

    private companion object {
        /** About 15 frames per second. */
        const val FRAME_INTERVAL_MS = 66L
    }
}
