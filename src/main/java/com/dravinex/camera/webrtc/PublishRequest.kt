/*
 * Envelope for a PublishBody that, unlike the join and leave envelopes, also carries a Jsep, so
 * the local session description travels inside the publish request itself.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class PublishRequest(
    @SerializedName("janus")
    val type: String = "message",
    @SerializedName("body")
    val body: PublishBody,
    @SerializedName("transaction")
    val transaction: String,
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("handle_id")
    val handleId: Long,
    @SerializedName("jsep")
    val jsep: Jsep,
    @SerializedName("apisecret")
    val apiSecret: String = "API_SECRET_PLACEHOLDER"
)
