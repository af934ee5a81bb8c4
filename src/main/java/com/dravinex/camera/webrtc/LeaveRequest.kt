/*
 * Envelope for a LeaveBody, built from the same fields and defaults as JoinRoomRequest; only the
 * body type differs.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class LeaveRequest(
    @SerializedName("janus")
    val type: String = "message",
    @SerializedName("body")
    val body: LeaveBody,
    @SerializedName("transaction")
    val transaction: String,
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("handle_id")
    val handleId: Long,
    @SerializedName("apisecret")
    val apiSecret: String = "API_SECRET_PLACEHOLDER"
)
