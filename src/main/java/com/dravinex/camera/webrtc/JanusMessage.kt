package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * Any message Janus sends on the WebSocket; only the fields JanusClient reads.
 */
data class JanusMessage(
    @SerializedName("janus")
    val type: String,
    @SerializedName("transaction")
    val transaction: String? = null,
    @SerializedName("sender")
    val sender: Long? = null,
    @SerializedName("error")
    val error: JanusError? = null,
    @SerializedName("plugindata")
    val pluginData: PluginData? = null,
    @SerializedName("jsep")
    val jsep: Jsep? = null
)

/**
 * The error of a Janus "error" reply.
 */
data class JanusError(
    @SerializedName("code")
    val code: Int,
    @SerializedName("reason")
    val reason: String
)
