/*
 * Wraps a JoinRoomBody in the outer message envelope; Gson writes each property under its
 * annotated key, so the type property becomes the janus field.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * sessionId and handleId identify the session and plugin handle the message targets; transaction
 * is supplied by the caller.
 */
data class JoinRoomRequest(
    @SerializedName("janus")
    val type: String = "message",
    @SerializedName("body")
    val body: JoinRoomBody,
    @SerializedName("transaction")
    val transaction: String,
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("handle_id")
    val handleId: Long,
    @SerializedName("apisecret")
    val apiSecret: String = "API_SECRET_PLACEHOLDER"
)
