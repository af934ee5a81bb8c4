package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * Subscribe request
 */
data class SubscribeRequest(
    @SerializedName("janus")
    val type: String = "message",
    @SerializedName("body")
    val body: SubscribeBody,
    @SerializedName("transaction")
    val transaction: String,
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("handle_id")
    val handleId: Long,
    @SerializedName("apisecret")
    val apiSecret: String = "YOUR_API_SECRET"

)
