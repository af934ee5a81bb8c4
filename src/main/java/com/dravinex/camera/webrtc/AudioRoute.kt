package com.dravinex.camera.webrtc

/**
 * Where call audio is played.
 */
enum class AudioRoute {
    SPEAKERPHONE,
    EARPIECE,
    USB_AUDIO
}
