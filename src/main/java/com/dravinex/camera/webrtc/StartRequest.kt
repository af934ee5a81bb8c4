package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * Start request
 */
data class StartRequest(
    @SerializedName("janus")
    val type: String = "message",
    @SerializedName("body")
    val body: StartBody,
    @SerializedName("transaction")
    val transaction: String,
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("handle_id")
    val handleId: Long,
    @SerializedName("jsep")
    val jsep: Jsep,
    @SerializedName("apisecret")
    val apiSecret: String = "YOUR_API_SECRET"

)
