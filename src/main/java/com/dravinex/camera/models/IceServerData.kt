/*
 * Pairs a Janus flag with a list of IceServerConfig entries, which may be empty.
 */
package com.dravinex.camera.models

data class IceServerData(
    val janusEnabled: Boolean,
    val iceServers: List<IceServerConfig>
)
