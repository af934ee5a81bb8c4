package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * Trickles one local ICE candidate to a handle.
 */
data class TrickleRequest(
    @SerializedName("janus")
    val type: String = "trickle",
    @SerializedName("transaction")
    val transaction: String,
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("handle_id")
    val handleId: Long,
    @SerializedName("candidate")
    val candidate: TrickleCandidate?
)
