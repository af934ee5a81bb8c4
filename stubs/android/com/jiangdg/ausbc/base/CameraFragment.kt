// Stand-in for AUSBC's com.jiangdg.ausbc.base.CameraFragment: the USB camera library (AUSBC) is
// not served by any registry, and a USB camera is a device. This one simulates the device: it opens
// when the fragment is resumed (OPENED), sends preview frames of the requested size from a
// background thread, and closes when the fragment stops (CLOSED).
// The simulated device, stand-in only (a real camera decides these by itself):
// - system property `ausbc.format`: the raw format it delivers, NV21 (default, 1.5 bytes a pixel) or
//   YUYV (packed Y0 U Y1 V, 2 bytes a pixel); read each time the camera opens;
// - system property `ausbc.error`: when set, opening fails and ERROR is reported with its text;
// - detachDevice(error): the open device goes away, unplugged (CLOSED) or failing (ERROR with error).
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
        System.getProperty("ausbc.error")?.let { error ->
            onCameraState(opened, ICameraStateCallBack.State.ERROR, error)
            return
        }
        val format = IPreviewDataCallBack.DataFormat.valueOf(System.getProperty("ausbc.format", "NV21"))
        camera = opened
        onCameraState(opened, ICameraStateCallBack.State.OPENED, null)
        if (request.isRawPreviewData && camera === opened) {
            startPreview(request.previewWidth, request.previewHeight, format)
        }
    }

    private fun closeCamera() = detachDevice(null)

    /** Stand-in only (see the top): the open device goes away; [error] null is an unplug. Main thread. */
    fun detachDevice(error: String?) {
        val opened = camera ?: return
        camera = null
        previewThread?.interrupt()
        previewThread = null
        val state = if (error == null) ICameraStateCallBack.State.CLOSED else ICameraStateCallBack.State.ERROR
        onCameraState(opened, state, error)
    }

    /** Sends frames of a moving gradient in [format], each in a new array, until the camera closes. */
    private fun startPreview(width: Int, height: Int, format: IPreviewDataCallBack.DataFormat) {
        val thread = Thread({
            var tick = 0
            while (previewThread === Thread.currentThread()) {
                val frame: ByteArray
                if (format == IPreviewDataCallBack.DataFormat.YUYV) {
                    // Y0 U Y1 V for each two pixels of a row.
                    frame = ByteArray(width * height * 2)
                    for (i in frame.indices step 4) {
                        val x = i / 2 % width
                        val y = i / 2 / width
                        frame[i] = (x + y + tick * 4).toByte()
                        frame[i + 1] = (y / 2 + tick).toByte()
                        frame[i + 2] = (x + 1 + y + tick * 4).toByte()
                        frame[i + 3] = (x - tick).toByte()
                    }
                } else {
                    frame = ByteArray(width * height * 3 / 2)
                    for (y in 0 until height) {
                        for (x in 0 until width) frame[y * width + x] = (x + y + tick * 4).toByte()
                    }
                    // Interleaved V and U samples, one pair for each 2x2 block of pixels.
                    for (i in width * height until frame.size - 1 step 2) {
                        frame[i] = (i / width + tick).toByte()
                        frame[i + 1] = (i % width - tick).toByte()
                    }
                }
                for (callBack in previewDataCallBacks) {
                    callBack.onPreviewData(frame, width, height, format)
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
