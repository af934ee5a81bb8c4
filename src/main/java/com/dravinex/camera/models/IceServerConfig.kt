/*
 * One ICE server URL string whose username and credential default to null when omitted.
 */
package com.dravinex.camera.models

data class IceServerConfig(
    val urls: String,
    val username: String? = null,
    val credential: String? = null
)
