// Stand-in for AUSBC's com.jiangdg.ausbc.callback.IPreviewDataCallBack: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
package com.jiangdg.ausbc.callback

/** Receives every raw preview frame of an open camera, on the camera's own thread. */
interface IPreviewDataCallBack {
    fun onPreviewData(data: ByteArray?, width: Int, height: Int, format: DataFormat)

    /** YUYV is the stand-in device's own (see base.CameraFragment): packed Y0 U Y1 V. */
    enum class DataFormat { NV21, YUYV }
}
