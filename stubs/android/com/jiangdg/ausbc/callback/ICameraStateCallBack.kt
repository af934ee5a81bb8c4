// Stand-in for AUSBC's com.jiangdg.ausbc.callback.ICameraStateCallBack: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
package com.jiangdg.ausbc.callback

import com.jiangdg.ausbc.MultiCameraClient

/** Told when a camera opens, closes or fails. */
interface ICameraStateCallBack {
    fun onCameraState(self: MultiCameraClient.ICamera, code: State, msg: String?)

    enum class State { OPENED, CLOSED, ERROR }
}
