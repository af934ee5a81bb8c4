/*
 * Gson-mapped body for SubscribeRequest that defaults to joining room 1234 as "subscriber"; only
 * feed must be given.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class SubscribeBody(
    @SerializedName("request")
    val request: String = "join",
    @SerializedName("room")
    val room: Long = 1234,
    @SerializedName("ptype")
    val ptype: String = "subscriber",
    @SerializedName("feed")
    val feed: Long
)
