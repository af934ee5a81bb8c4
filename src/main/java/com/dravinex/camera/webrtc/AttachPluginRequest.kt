package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * Request to attach to a plugin
 */
data class AttachPluginRequest(
    @SerializedName("janus") val type: String = "attach",
    @SerializedName("plugin") val plugin: String = "janus.plugin.videoroom",
    @SerializedName("transaction") val transaction: String,
    @SerializedName("session_id") val sessionId: Long,
    @SerializedName("apisecret")
    val apiSecret: String = "API_SECRET_PLACEHOLDER"
)
