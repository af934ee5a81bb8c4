package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * An ICE candidate as Janus takes it in a trickle request.
 */
data class TrickleCandidate(
    @SerializedName("candidate")
    val candidate: String,
    @SerializedName("sdpMid")
    val sdpMid: String?,
    @SerializedName("sdpMLineIndex")
    val sdpMLineIndex: Int
)
