package com.dravinex.camera.webrtc

/**
 * A STUN or TURN server with its decrypted credentials; empty credentials for STUN.
 */
data class IceServer(
    val urls: String,
    val username: String = "",
    val credential: String = ""
)
