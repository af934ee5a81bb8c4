// Stand-in for AUSBC's com.jiangdg.ausbc.MultiCameraClient: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
// Besides the camera type it holds only the static lazy-initialiser bodies that
// camera.provider.LazyProviderFactory calls.
package com.jiangdg.ausbc

class MultiCameraClient {

    /** One opened camera; CameraFragment makes one each time it opens the device. */
    open class ICamera {
        companion object {
            @JvmStatic fun b(): Any = ICamera()
            @JvmStatic fun c(): Any = ICamera()
            @JvmStatic fun e(): Any = ICamera()
            @JvmStatic fun f(): Any = ICamera()
            @JvmStatic fun g(): Any = ICamera()
            @JvmStatic fun h(): Any = ICamera()
        }
    }

    companion object {
        @JvmStatic fun a(): Any = MultiCameraClient()
    }
}
