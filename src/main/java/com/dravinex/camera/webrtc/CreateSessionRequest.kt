package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * Request to create a Janus session
 */
data class CreateSessionRequest(
    @SerializedName("janus")
    val type: String = "create",
    @SerializedName("transaction")
    val transaction: String
)
