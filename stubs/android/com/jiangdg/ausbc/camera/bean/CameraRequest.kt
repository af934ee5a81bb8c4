// Stand-in for AUSBC's com.jiangdg.ausbc.camera.bean.CameraRequest: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
package com.jiangdg.ausbc.camera.bean

import com.jiangdg.ausbc.render.env.RotateType

/** The preview a camera is asked for. */
class CameraRequest {
    var previewWidth = 640
    var previewHeight = 480
    var renderMode = RenderMode.OPENGL
    var defaultRotateType = RotateType.ANGLE_0
    var audioSource = AudioSource.SOURCE_AUTO
    var isRawPreviewData = false

    enum class RenderMode { OPENGL }

    enum class AudioSource { SOURCE_AUTO }

    class Builder {
        private val request = CameraRequest()

        fun setPreviewWidth(width: Int): Builder = apply { request.previewWidth = width }
        fun setPreviewHeight(height: Int): Builder = apply { request.previewHeight = height }
        fun setRenderMode(mode: RenderMode): Builder = apply { request.renderMode = mode }
        fun setDefaultRotateType(type: RotateType): Builder = apply { request.defaultRotateType = type }
        fun setAudioSource(source: AudioSource): Builder = apply { request.audioSource = source }
        fun setRawPreviewData(enable: Boolean): Builder = apply { request.isRawPreviewData = enable }
        fun create(): CameraRequest = request

        companion object {
            /** Body of the lazy initialiser of a builder's request (LazyProviderFactory case 0). */
            @JvmStatic fun a(): Any = CameraRequest()
        }
    }
}
